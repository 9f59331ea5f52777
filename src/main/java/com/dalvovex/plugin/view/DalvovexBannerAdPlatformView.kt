/*
 * Shows a banner ad inside a Flutter platform view. A transparent FrameLayout is built, and the
 * SDK is asked at construction time to load a banner into it. Each ad event is forwarded through
 * DalvovexAdManager.sendCallback, tagged with viewId and "bannerAd". Listener errors and
 * exceptions thrown by the load call both arrive as "onError".
 */
package com.dalvovex.plugin.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.dalvovex.plugin.DalvovexAdManager
import com.dalvovex.sspad.sdk.YLAdSdk
import com.dalvovex.sspad.sdk.bean.AdInfo
import com.dalvovex.sspad.sdk.listener.YLAdLoadAdapter
import io.flutter.plugin.platform.PlatformView

/**
 * 横幅广告平台视图
 *
 * 创建时自动加载广告，并通过 DalvovexAdManager 发送回调。
 */
class DalvovexBannerAdPlatformView(
    private val activity: Activity,
    private val creationParams: Map<String, Any>
) : PlatformView {

    private val container: FrameLayout = FrameLayout(activity)
    /**
     * A missing or non-String value becomes an empty string; neither id is checked before use.
     */
    private val adId: String = creationParams["adId"] as? String ?: ""
    private val viewId: String = creationParams["viewId"] as? String ?: ""
    private var isAdLoaded = false

    /**
     * Property initializers above run before this block, so container, adId and viewId are already
     * set when loading starts.
     */
    init {
        container.setBackgroundColor(Color.TRANSPARENT)
        loadBannerAd()
    }

    private fun loadBannerAd() {
        try {
            YLAdSdk.loadBannerAd(activity, container, adId, object : YLAdLoadAdapter() {
                override fun onAdLoad(adInfo: AdInfo?) {
                    isAdLoaded = true
                    DalvovexAdManager.sendCallback(
                        viewId, "bannerAd", "onAdLoad", emptyMap<String, Any>()
                    )
                }

                override fun onAdShow(adInfo: AdInfo?) {
                    DalvovexAdManager.sendCallback(
                        viewId, "bannerAd", "onAdShow", emptyMap<String, Any>()
                    )
                }

                override fun onAdClick(adInfo: AdInfo?) {
                    DalvovexAdManager.sendCallback(
                        viewId, "bannerAd", "onAdClick", emptyMap<String, Any>()
                    )
                }

                override fun onAdClose(adInfo: AdInfo?) {
                    DalvovexAdManager.sendCallback(
                        viewId, "bannerAd", "onAdClose", emptyMap<String, Any>()
                    )
                }

                // A null SDK message is replaced with "unknown error" so the map never carries a
                // null.
                override fun onError(code: Int, msg: String?) {
                    DalvovexAdManager.sendCallback(
                        viewId, "bannerAd", "onError", mapOf(
                            "code" to code,
                            "message" to (msg ?: "unknown error")
                        )
                    )
                }
            })
        } catch (e: Exception) {
            // A synchronous throw is reported as "onError" with code -1, so the Dart side handles
            // it like an SDK error.
            DalvovexAdManager.sendCallback(
                viewId, "bannerAd", "onError", mapOf(
                    "code" to -1,
                    "message" to (e.message ?: "")
                )
            )
        }
    }

    override fun getView(): View = container

    override fun dispose() {
        // Only the container's children are removed here.
        container.removeAllViews()
    }
}
