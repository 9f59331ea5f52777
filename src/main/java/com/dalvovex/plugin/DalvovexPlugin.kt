/*
 * Bridges the Dart channel dalvovex_plugin to DalvovexAdManager and registers the banner and
 * native ad view factories. Attaching to the engine first sets up the manager's own channel, then
 * this handler and the factories. Attaching to an activity stores it, so ad loads and new views
 * can use it. Each call is checked for its arguments, then for a bound activity, and is answered
 * as soon as the manager call returns. Detaching from the engine removes the handler and calls the
 * manager's cleanup.
 */
package com.dalvovex.plugin

import android.app.Activity
import android.content.Context
import com.dalvovex.plugin.view.DalvovexBannerAdPlatformView
import com.dalvovex.plugin.view.DalvovexNativeAdPlatformView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 广告插件：把 Flutter 的调用交给 DalvovexAdManager，并注册横幅和信息流广告的平台视图。
 */
class DalvovexPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    /**
     * Set only while an activity is bound. Both withActivity and AdViewFactory read it at call
     * time, so a load made after onDetachedFromActivity gets NO_ACTIVITY.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        DalvovexAdManager.setupChannel(binding.binaryMessenger)
        channel = MethodChannel(binding.binaryMessenger, "dalvovex_plugin")
        channel?.setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory("dalvovex_banner_ad", AdViewFactory(::DalvovexBannerAdPlatformView))
        binding.platformViewRegistry.registerViewFactory("dalvovex_native_ad", AdViewFactory(::DalvovexNativeAdPlatformView))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        DalvovexAdManager.cleanup()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> {
                val mediaId = call.argument<String>("mediaId")
                val isDebug = call.argument<Boolean>("isDebug")
                // Arguments are checked before the activity, so a call missing either one gets
                // INVALID_ARGUMENT even when no activity is bound.
                if (mediaId == null || isDebug == null) {
                    result.error("INVALID_ARGUMENT", "mediaId 和 isDebug 不能为空", null)
                } else {
                    withActivity(result) { DalvovexAdManager.initSdk(it, mediaId, isDebug) }
                }
            }

            "loadRewardAd", "loadInterstitialAd", "loadSplashAd" -> {
                val adId = call.argument<String>("adId")
                val viewId = call.argument<String>("viewId")
                if (adId == null || viewId == null) {
                    result.error("INVALID_ARGUMENT", "adId 和 viewId 不能为空", null)
                } else {
                    // The three loads share one argument check, and the inner when picks the
                    // manager call. Its else branch can only be loadSplashAd.
                    withActivity(result) {
                        when (call.method) {
                            "loadRewardAd" -> DalvovexAdManager.loadRewardAd(it, adId, viewId)
                            "loadInterstitialAd" -> DalvovexAdManager.loadInterstitialAd(it, adId, viewId)
                            else -> DalvovexAdManager.loadSplashAd(it, adId, viewId)
                        }
                    }
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /** 广告需要当前 Activity；未绑定时返回错误 */
    private fun withActivity(result: MethodChannel.Result, action: (Activity) -> Unit) {
        // Copied to a local so the null check still holds for the call below, even though the
        // field is mutable.
        val activity = activity
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity 未绑定", null)
            return
        }
        action(activity)
        // The reply carries no value and is sent after action returns, so Dart learns only that
        // the call was made.
        result.success(null)
    }

    /** 以当前 Activity 和创建参数构造广告平台视图 */
    private inner class AdViewFactory(
        private val build: (Activity, Map<String, Any>) -> PlatformView
    ) : PlatformViewFactory() {
        /**
         * Being inner, the factory reads the plugin's activity when each view is created, not at
         * registration. Creation args that are not a map become an empty map.
         */
        @Suppress("UNCHECKED_CAST")
        override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
            build(activity!!, args as? Map<String, Any> ?: emptyMap())
    }
}
