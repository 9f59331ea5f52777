// Stand-in for the ad SDK (an ad service, not rebuilt): no network and no real ads. Every ad is a
// plain placeholder (one solid colour with the word 广告, and a 关闭 control): container ads put it
// into the given container, full-screen ads show it in a dialog. Callbacks arrive on the main
// thread, loadMillis after the load call returns, as the SDK's would after a fetch.
package com.dalvovex.sspad.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.dalvovex.sspad.sdk.bean.AdInfo
import com.dalvovex.sspad.sdk.listener.YLAdLoadAdapter
import com.dalvovex.sspad.sdk.listener.YLRewardAdAdapter

object YLAdSdk {
    const val ERROR_NOT_INIT = 1001
    const val ERROR_NO_AD_ID = 1002
    /** How long the placeholder's rewarded "video" plays. */
    const val VIDEO_MILLIS = 3000L
    /** How long a load takes before its first callback; none unless a test sets it. */
    var loadMillis = 0L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaId: String? = null

    fun init(context: Context, mediaId: String, isDebug: Boolean) {
        this.mediaId = mediaId
    }

    fun loadSplashAd(activity: Activity, container: ViewGroup, adId: String, listener: YLAdLoadAdapter) =
        loadIntoContainer(activity, container, adId, listener)

    fun loadExpressAd(activity: Activity, container: ViewGroup, adId: String, listener: YLAdLoadAdapter) =
        loadIntoContainer(activity, container, adId, listener)

    fun loadBannerAd(activity: Activity, container: ViewGroup, adId: String, listener: YLAdLoadAdapter) =
        loadIntoContainer(activity, container, adId, listener)

    fun loadInteractionAd(activity: Activity, adId: String, listener: YLAdLoadAdapter) = load(adId, listener) { ad ->
        showInDialog(activity, ad, listener)
        listener.onAdShow(ad)
    }

    fun loadRewardAd(activity: Activity, adId: String, listener: YLRewardAdAdapter) = load(adId, listener) { ad ->
        val videoEnd = Runnable {
            listener.onAdEnd(ad)
            listener.onReward(ad, true, mutableMapOf("adId" to ad.adId))
        }
        showInDialog(activity, ad, listener) { mainHandler.removeCallbacks(videoEnd) }
        listener.onAdStart(ad)
        mainHandler.postDelayed(videoEnd, VIDEO_MILLIS)
    }

    private fun load(adId: String, listener: YLAdLoadAdapter, show: (AdInfo) -> Unit) {
        mainHandler.postDelayed({
            when {
                mediaId == null -> listener.onError(ERROR_NOT_INIT, "SDK 未初始化")
                adId.isBlank() -> listener.onError(ERROR_NO_AD_ID, "广告位ID不能为空")
                else -> AdInfo(adId).let {
                    listener.onAdLoad(it)
                    show(it)
                }
            }
        }, loadMillis)
    }

    private fun loadIntoContainer(activity: Activity, container: ViewGroup, adId: String, listener: YLAdLoadAdapter) =
        load(adId, listener) { ad ->
            lateinit var adView: View
            adView = placeholder(activity, { listener.onAdClick(ad) }) {
                container.removeView(adView)
                listener.onAdClose(ad)
            }
            container.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            listener.onAdShow(ad)
        }

    private fun showInDialog(activity: Activity, ad: AdInfo, listener: YLAdLoadAdapter, onClose: () -> Unit = {}) {
        val dialog = Dialog(activity)
        dialog.setContentView(placeholder(activity, { listener.onAdClick(ad) }, dialog::dismiss))
        dialog.setOnDismissListener {
            onClose()
            listener.onAdClose(ad)
        }
        dialog.show()
    }

    private fun placeholder(context: Context, onClick: () -> Unit, onClose: () -> Unit): View {
        val frame = FrameLayout(context)
        frame.addView(TextView(context).apply {
            text = "广告"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07))
            setOnClickListener { onClick() }
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        frame.addView(Button(context).apply {
            text = "关闭"
            setOnClickListener { onClose() }
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
        return frame
    }
}
