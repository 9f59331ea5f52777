// Stand-in for Flutter's Android embedding (not the real engine): no Dart VM runs; the Dart side
// is played through dartExecutor (channels) and platformViewRegistry (platform views).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewRegistry = PlatformViewRegistry()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger, platformViewRegistry)
    )

    /** Detaches every plug-in, as the engine does when it shuts down. */
    fun destroy() {
        plugins.removeAll()
    }
}
