// Stand-in for Flutter's Android embedding (not the real engine): the factories by view type.
// createView plays Dart's side: it creates a platform view of a registered type.
package io.flutter.plugin.platform

import android.content.Context

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun createView(context: Context, viewType: String, viewId: Int, creationParams: Any?): PlatformView? =
        factories[viewType]?.create(context, viewId, creationParams)
}
