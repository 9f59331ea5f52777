/*
 * Bridges an ad SDK (YLAdSdk) to Flutter: each load method requests one ad format and turns the
 * SDK listener callbacks into maps with type, viewId and action, which go over the
 * "dalvovex_plugin" MethodChannel as the "onAdCallback" method. setupChannel must run before any
 * callback can reach Dart; until then, and after cleanup, messages are posted but dropped because
 * channel is null. Every send goes through sendCallbackInternal, which posts to the main looper,
 * so callbacks reach Dart in the order they were posted. Splash loading also puts a full-screen
 * container over the activity content and guards it with a 5-second timeout that removes the
 * container and any window roots opened since the request.
 */
package com.dalvovex.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.dalvovex.sspad.sdk.YLAdSdk
import com.dalvovex.sspad.sdk.bean.AdInfo
import com.dalvovex.sspad.sdk.listener.YLAdLoadAdapter
import com.dalvovex.sspad.sdk.listener.YLRewardAdAdapter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList

/**
 * 广告管理器
 */
object DalvovexAdManager {
    
    /**
     * Read when the posted send task runs, not when it is posted, so a callback queued just before
     * cleanup is silently dropped.
     */
    private var channel: MethodChannel? = null
    /**
     * Bound to the main looper so invokeMethod always runs on the platform thread, which
     * MethodChannel calls require.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // 信息流广告容器管理
    private val nativeAdContainers = mutableMapOf<String, ViewGroup>()
    /**
     * Both String-keyed maps are only emptied here, by cleanup.
     */
    private val nativeAdInfos = mutableMapOf<String, AdInfo>()
    
    /**
     * Replaces any earlier channel; the Dart side must listen on the same channel name and handle
     * "onAdCallback".
     */
    fun setupChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "dalvovex_plugin")
    }
    
    /**
     * Loads already in flight keep their listeners; their later callbacks are still posted but
     * find no channel and are lost.
     */
    fun cleanup() {
        channel = null
        nativeAdContainers.clear()
        nativeAdInfos.clear()
    }

    /**
     * 初始化引力SDK
     */
    fun initSdk(activity: Activity, mediaId: String, isDebug: Boolean) {
        Log.d("DalvovexAd", "[SDK] 初始化引力SDK, mediaId=$mediaId, isDebug=$isDebug")
        // Only the application context is passed to init; the activity itself is not handed on.
        YLAdSdk.init(activity.applicationContext, mediaId, isDebug)
    }
    
    /**
     * 加载激励视频广告
     */
    fun loadRewardAd(activity: Activity, adId: String, viewId: String) {
        Log.d("DalvovexAd", "[激励视频] 开始请求广告，adId=$adId, viewId=$viewId")
        
        // The viewId from the caller is echoed in every map so Dart can route events to the widget
        // that asked; adInfo is never forwarded for any format.
        YLAdSdk.loadRewardAd(activity, adId, object : YLRewardAdAdapter() {
            override fun onAdLoad(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[激励视频] onAdLoad 广告加载成功")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onAdLoad"
                ))
            }

            // SDK start is reported as "onAdShow", the same action name the other formats use for
            // display.
            override fun onAdStart(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[激励视频] onAdStart 广告开始播放")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onAdShow"
                ))
            }

            // SDK end-of-playback is reported as "onVideoComplete".
            override fun onAdEnd(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[激励视频] onAdEnd 广告播放结束")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onVideoComplete"
                ))
            }

            // Only the isReward flag is forwarded; rewardData is dropped.
            override fun onReward(adInfo: AdInfo?, isReward: Boolean, rewardData: MutableMap<String, Any>?) {
                Log.d("DalvovexAd", "[激励视频] onReward 获得奖励，isReward=$isReward")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onReward",
                    "isReward" to isReward
                ))
            }

            override fun onAdClick(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[激励视频] onAdClick 广告点击")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onAdClick"
                ))
            }

            override fun onAdClose(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[激励视频] onAdClose 广告关闭")
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onAdClose"
                ))
            }

            override fun onError(code: Int, msg: String?) {
                Log.e("DalvovexAd", "[激励视频] onError 广告错误: code=$code, msg=$msg")
                // The map holds non-null Any values, so a null msg becomes "unknown error"; e.g.
                // onError(1001, null) sends code 1001 with message "unknown error".
                sendCallbackInternal(hashMapOf(
                    "type" to "rewardAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "code" to code,
                    "message" to (msg ?: "unknown error")
                ))
            }
        })
    }
    
    /**
     * 加载插屏广告
     */
    fun loadInterstitialAd(activity: Activity, adId: String, viewId: String) {
        Log.d("DalvovexAd", "[插屏] 开始请求广告，adId=$adId, viewId=$viewId")
        
        // Interstitials use loadInteractionAd with the plain load adapter and map each SDK
        // callback to an action of the same name.
        YLAdSdk.loadInteractionAd(activity, adId, object : YLAdLoadAdapter() {
            override fun onAdLoad(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[插屏] onAdLoad 广告加载成功")
                sendCallbackInternal(hashMapOf(
                    "type" to "interstitialAd",
                    "viewId" to viewId,
                    "action" to "onAdLoad"
                ))
            }

            override fun onAdShow(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[插屏] onAdShow 广告展示")
                sendCallbackInternal(hashMapOf(
                    "type" to "interstitialAd",
                    "viewId" to viewId,
                    "action" to "onAdShow"
                ))
            }

            override fun onAdClose(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[插屏] onAdClose 广告关闭")
                sendCallbackInternal(hashMapOf(
                    "type" to "interstitialAd",
                    "viewId" to viewId,
                    "action" to "onAdClose"
                ))
            }

            override fun onAdClick(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[插屏] onAdClick 广告点击")
                sendCallbackInternal(hashMapOf(
                    "type" to "interstitialAd",
                    "viewId" to viewId,
                    "action" to "onAdClick"
                ))
            }

            override fun onError(code: Int, msg: String?) {
                Log.e("DalvovexAd", "[插屏] onError 广告错误: code=$code, msg=$msg")
                // A null msg is replaced the same way as for reward ads.
                sendCallbackInternal(hashMapOf(
                    "type" to "interstitialAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "code" to code,
                    "message" to (msg ?: "unknown error")
                ))
            }
        })
    }
    
    /**
     * 加载开屏广告
     */
    fun loadSplashAd(activity: Activity, adId: String, viewId: String) {
        Log.d("DalvovexAd", "[开屏] 开始请求广告，adId=$adId, viewId=$viewId")
        
        // 创建 SDK 需要的临时占位容器
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        // MATCH_PARENT in both directions, so the container covers the whole content area, and
        // with it the Flutter view, until onAdClose, onError or the timeout removes it.
        val adContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Added before the SDK call because the SDK renders into it; onAdLoad and onAdShow leave
        // it in place.
        contentView.addView(adContainer)
        Log.d("DalvovexAd", "[开屏] 广告容器已添加")
        
        //  超时保护标志：如果5秒内没有任何回调，强制移除容器
        var hasResolved = false
        // Set once the timeout has reported its error: callbacks that come later are dropped.
        var timedOut = false
        // Window roots already open before the ad is requested are the app's own (activities,
        // dialogs, popups); the sweeps after the timeout or onError remove only roots added since.
        val windowsBefore = try {
            // WindowManagerGlobal.mViews is a hidden framework field read by reflection; copying
            // it into a new ArrayList freezes the set of roots open right now, so later additions
            // do not show up in the snapshot.
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val viewsField = globalClass.getDeclaredField("mViews").apply { isAccessible = true }
            ArrayList(viewsField.get(globalClass.getDeclaredMethod("getInstance").invoke(null)) as List<*>)
        } catch (e: Exception) {
            // If reflection fails the snapshot is empty, and both sweeps then treat every attached
            // root except the activity decor as new; e.g. a dialog already open would be removed
            // too.
            emptyList<Any?>()
        }
        // hasResolved and timedOut are locals captured by both the runnable and the listener, so
        // each loadSplashAd call has its own pair.
        val timeoutHandler = Handler(Looper.getMainLooper())
        // Runs once, 5000 ms after posting, and does nothing if onAdLoad, onAdShow, onAdClose or
        // onError already set hasResolved; onAdClick does not set it, so a click alone does not
        // stop the timeout.
        val timeoutRunnable = Runnable {
            if (!hasResolved) {
                // Set before anything else so any later onAdLoad, onAdShow, onAdClose or onError
                // returns at once, and Dart never sees a success after the timeout error.
                timedOut = true
                Log.w("DalvovexAd", "[开屏] 超时保护触发，强制移除容器")
                try {
                    contentView.removeView(adContainer)
                    Log.d("DalvovexAd", "[开屏] 已移除广告容器")
                } catch (e: Exception) {
                    Log.e("DalvovexAd", "[开屏] 移除容器失败: ${e.message}")
                }
                
                // 延迟移除可能残留的Window并刷新主窗口
                activity.window?.decorView?.postDelayed({
                    // 移除请求广告后新增的Window（SDK创建的Window）
                    try {
                        // The sweep runs 100 ms after the container removal on the decor view's
                        // queue; if the activity has no window or decor, it is never posted. A
                        // failed cast leaves windowManager null and no root is removed.
                        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                        
                        // 获取Activity的Window
                        val activityWindow = activity.window
                        // getDeclaredField looks only at the window's runtime class; if mDecor is
                        // not declared there, the exception jumps to the outer catch and the whole
                        // sweep is skipped.
                        val activityDecorField = activityWindow.javaClass.getDeclaredField("mDecor")
                        activityDecorField.isAccessible = true
                        val activityDecor = activityDecorField.get(activityWindow) as? View
                        
                        // 移除请求广告后新增的窗口视图
                        val windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal")
                        val getInstanceMethod = windowManagerGlobalClass.getDeclaredMethod("getInstance")
                        val instance = getInstanceMethod.invoke(null)
                        val mViewsField = windowManagerGlobalClass.getDeclaredField("mViews")
                        mViewsField.isAccessible = true
                        val mViews = mViewsField.get(instance)
                        
                        // If mViews is not an ArrayList, nothing is swept and no log is written.
                        if (mViews is ArrayList<*>) {
                            val viewsList = mViews as ArrayList<View>
                            // Loops over a copy because removing a root can change mViews while
                            // the loop runs.
                            val viewsSnapshot = ArrayList(viewsList)
                            for (view in viewsSnapshot) {
                                // Roots whose parent is null are no longer attached to a view
                                // root, so they are skipped, and so are roots open before the load.
                                if (view != activityDecor && view.parent != null && view !in windowsBefore) {
                                    try {
                                        // Tears the root down synchronously; a failure on one view
                                        // is swallowed so the rest are still tried.
                                        windowManager?.removeViewImmediate(view)
                                        Log.d("DalvovexAd", "[开屏] (超时)已移除Window: ${view.javaClass.simpleName}")
                                    } catch (e: Exception) {
                                        // 忽略
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("DalvovexAd", "[开屏] (超时)反射移除Window失败: ${e.message}")
                    }
                    
                    // 强制刷新主窗口的布局
                    try {
                        // Re-layout and redraw the activity after the roots are gone;
                        // postInvalidate queues the redraw rather than drawing at once.
                        activity.window?.decorView?.requestLayout()
                        activity.window?.decorView?.postInvalidate()
                        Log.d("DalvovexAd", "[开屏] (超时)已刷新主窗口布局")
                    } catch (e: Exception) {
                        Log.e("DalvovexAd", "[开屏] (超时)刷新窗口失败: ${e.message}")
                    }
                }, 100)
                
                // Sent right away, before the delayed sweep runs; code -1 and message "timeout"
                // mark this path.
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "code" to -1,
                    "message" to "timeout"
                ))
            }
        }
        // Posted before loadSplashAd, so even a listener callback that fires during that call can
        // still cancel it.
        timeoutHandler.postDelayed(timeoutRunnable, 5000)
        
        YLAdSdk.loadSplashAd(activity, adContainer, adId, object : YLAdLoadAdapter() {
            override fun onAdLoad(adInfo: AdInfo?) {
                // Every resolving callback checks this first: once the timeout has reported, late
                // events are ignored.
                if (timedOut) return
                // A successful load disarms the timeout even if onAdShow never comes; the
                // container then stays until close or error.
                hasResolved = true
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.d("DalvovexAd", "[开屏] onAdLoad 广告加载成功")
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onAdLoad"
                ))
            }

            override fun onAdShow(adInfo: AdInfo?) {
                if (timedOut) return
                hasResolved = true
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.d("DalvovexAd", "[开屏] onAdShow 广告展示")
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onAdShow"
                ))
            }

            // Close removes only the container; unlike onError and the timeout, it does no window
            // sweep or relayout.
            override fun onAdClose(adInfo: AdInfo?) {
                if (timedOut) return
                hasResolved = true
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.d("DalvovexAd", "[开屏] onAdClose 广告关闭")
                
                // 移除容器
                try {
                    contentView.removeView(adContainer)
                } catch (e: Exception) {
                    Log.e("DalvovexAd", "[开屏] 移除容器失败: ${e.message}")
                }
                
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onAdClose"
                ))
            }

            // Has no timedOut guard and leaves hasResolved alone, so clicks are forwarded even
            // after the timeout error.
            override fun onAdClick(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[开屏] onAdClick 广告点击")
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onAdClick"
                ))
            }

            // Error cleanup mirrors the timeout: remove the container, then sweep new windows 100
            // ms later.
            override fun onError(code: Int, msg: String?) {
                if (timedOut) return
                hasResolved = true
                timeoutHandler.removeCallbacks(timeoutRunnable)
                Log.e("DalvovexAd", "[开屏] onError 广告错误: code=$code, msg=$msg")
                
                // 移除容器
                try {
                    contentView.removeView(adContainer)
                    Log.d("DalvovexAd", "[开屏] 已移除广告容器")
                } catch (e: Exception) {
                    Log.e("DalvovexAd", "[开屏] 移除容器失败: ${e.message}")
                }
                
                // 延迟移除可能残留的Window并刷新主窗口
                activity.window?.decorView?.postDelayed({
                    // 移除请求广告后新增的Window（SDK创建的Window）
                    try {
                        // Same sweep as the timeout path, using the same windowsBefore snapshot;
                        // only the log tag differs.
                        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                        
                        // 获取Activity的Window
                        val activityWindow = activity.window
                        val activityDecorField = activityWindow.javaClass.getDeclaredField("mDecor")
                        activityDecorField.isAccessible = true
                        val activityDecor = activityDecorField.get(activityWindow) as? View
                        
                        // 移除请求广告后新增的窗口视图
                        val windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal")
                        val getInstanceMethod = windowManagerGlobalClass.getDeclaredMethod("getInstance")
                        val instance = getInstanceMethod.invoke(null)
                        val mViewsField = windowManagerGlobalClass.getDeclaredField("mViews")
                        mViewsField.isAccessible = true
                        val mViews = mViewsField.get(instance)
                        
                        if (mViews is ArrayList<*>) {
                            val viewsList = mViews as ArrayList<View>
                            val viewsSnapshot = ArrayList(viewsList)
                            for (view in viewsSnapshot) {
                                if (view != activityDecor && view.parent != null && view !in windowsBefore) {
                                    try {
                                        windowManager?.removeViewImmediate(view)
                                        Log.d("DalvovexAd", "[开屏] (onError)已移除Window: ${view.javaClass.simpleName}")
                                    } catch (e: Exception) {
                                        // 忽略
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("DalvovexAd", "[开屏] (onError)反射移除Window失败: ${e.message}")
                    }
                    
                    // 强制刷新主窗口的布局
                    try {
                        activity.window?.decorView?.requestLayout()
                        activity.window?.decorView?.postInvalidate()
                        Log.d("DalvovexAd", "[开屏] (onError)已刷新主窗口布局")
                    } catch (e: Exception) {
                        Log.e("DalvovexAd", "[开屏] (onError)刷新窗口失败: ${e.message}")
                    }
                }, 100)
                
                // The SDK code is passed through unchanged, unlike the fixed -1 of the timeout.
                sendCallbackInternal(hashMapOf(
                    "type" to "splashAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "code" to code,
                    "message" to (msg ?: "unknown error")
                ))
            }
        })
        
        Log.d("DalvovexAd", "[开屏] loadSplashAd 已调用")
    }
    
    /**
     * 加载信息流广告
     */
    fun loadNativeAdIntoView(
        activity: Activity,
        adId: String,
        viewId: String,
        container: ViewGroup,
        width: Int = 0,
        height: Int = 0
    ) {
        Log.d("DalvovexAd", "[信息流] 开始请求广告，adId=$adId, viewId=$viewId")
        
        // 使用 Express Ad API，将广告直接加载到容器中
        YLAdSdk.loadExpressAd(activity, container, adId, object : YLAdLoadAdapter() {
            // The ad renders straight into the caller's container; nothing here removes it, not
            // even on onAdClose or onError.
            override fun onAdLoad(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[信息流] onAdLoad 广告加载成功")
                // These diagnostics log the container state at load time and do not change it.
                Log.d("DalvovexAd", "[信息流] 容器子View数量: ${container.childCount}")
                Log.d("DalvovexAd", "[信息流] 容器尺寸: ${container.width}x${container.height}")
                Log.d("DalvovexAd", "[信息流] 容器可见性: ${container.visibility}")
                sendCallbackInternal(hashMapOf(
                    "type" to "nativeAd",
                    "viewId" to viewId,
                    "action" to "onAdLoad"
                ))
            }

            override fun onAdShow(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[信息流] onAdShow 广告展示")
                
                // 通知广告View请求重新布局，计算正确的尺寸
                if (container.childCount > 0) {
                    val adView = container.getChildAt(0)
                    Log.d("DalvovexAd", "[信息流] 广告View: ${adView.javaClass.simpleName}, 初始尺寸=${adView.width}x${adView.height}")
                    
                    // 请求广告View和容器重新测量
                    adView.post {
                        adView.requestLayout()
                        container.requestLayout()
                        Log.d("DalvovexAd", "[信息流] 已请求重新布局")
                    }
                }
                
                sendCallbackInternal(hashMapOf(
                    "type" to "nativeAd",
                    "viewId" to viewId,
                    "action" to "onAdShow"
                ))
            }

            override fun onAdClick(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[信息流] onAdClick 广告点击")
                sendCallbackInternal(hashMapOf(
                    "type" to "nativeAd",
                    "viewId" to viewId,
                    "action" to "onAdClick"
                ))
            }

            override fun onAdClose(adInfo: AdInfo?) {
                Log.d("DalvovexAd", "[信息流] onAdClose 广告关闭")
                sendCallbackInternal(hashMapOf(
                    "type" to "nativeAd",
                    "viewId" to viewId,
                    "action" to "onAdClose"
                ))
            }

            // Native errors carry the same code and message fields as the other formats.
            override fun onError(code: Int, msg: String?) {
                Log.e("DalvovexAd", "[信息流] onError 广告错误: code=$code, msg=$msg")
                sendCallbackInternal(hashMapOf(
                    "type" to "nativeAd",
                    "viewId" to viewId,
                    "action" to "onError",
                    "code" to code,
                    "message" to (msg ?: "unknown error")
                ))
            }
        })
        
        Log.d("DalvovexAd", "[信息流] loadExpressAd 已调用")
    }
    
    /**
     * 发送回调到 Flutter
     */
    fun sendCallback(viewId: String, type: String, action: String, extraData: Map<String, Any> = emptyMap()) {
        // The three base keys are set first, so extraData is merged on top and can override them;
        // e.g. extraData of mapOf("action" to "x") sends action "x".
        val data = hashMapOf<String, Any>(
            "type" to type,
            "viewId" to viewId,
            "action" to action
        )
        data.putAll(extraData)
        
        sendCallbackInternal(data)
    }
    
    /**
     * 内部方法：在主线程通过 channel 发送回调到 Flutter
     */
    internal fun sendCallbackInternal(data: Map<String, Any>) {
        // Posts even when already on the main thread, so sending is always asynchronous, and
        // channel is read only when the task runs.
        mainHandler.post {
            channel?.invokeMethod("onAdCallback", data)
        }
    }
}
