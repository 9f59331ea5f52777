// Stand-in for Flutter's Android embedding (not the real engine): makes platform views of a type.
package io.flutter.plugin.platform

import android.content.Context

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
