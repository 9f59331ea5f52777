/*
 * Forwards onEvent calls from Dart to Umeng's MobclickAgent, using the application context
 * captured on attach. It replies with no value once the event is handed over.
 */
package com.evvotec.app

import android.content.Context
import com.umeng.analytics.MobclickAgent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class UMengAnalyticsPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.evvotec.app/umeng_analytics")
        channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "onEvent" -> {
                    val eventId = call.argument<String>("eventId")
                    val params = call.argument<Map<String, Any>>("params")
                    // Only the event id is required, and INVALID_ARGUMENT is the only error this
                    // handler sends.
                    if (eventId == null) {
                        result.error("INVALID_ARGUMENT", "事件ID不能为空", null)
                    } else {
                        // 友盟自定义事件统计
                        if (params != null) {
                            // When params are sent, they are passed on as one map; a call without
                            // them falls back to the id-only onEvent below.
                            MobclickAgent.onEventObject(context, eventId, params)
                        } else {
                            MobclickAgent.onEvent(context, eventId)
                        }
                        // Success follows either call.
                        result.success(null)
                    }
                }

                else -> {
                    result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
