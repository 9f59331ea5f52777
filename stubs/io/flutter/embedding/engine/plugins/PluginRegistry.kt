// Stand-in for Flutter's Android embedding (not the real engine): the engine's plug-ins, attached
// to the engine when added and to the activity while one is attached.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = mutableListOf<FlutterPlugin>()
    private var activityBinding: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val activityBinding = ActivityPluginBinding(activity)
        this.activityBinding = activityBinding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
    }

    fun detachFromActivity() {
        if (activityBinding == null) return
        activityBinding = null
        plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    fun removeAll() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
