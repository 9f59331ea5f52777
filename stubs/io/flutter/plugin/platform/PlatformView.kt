// Stand-in for Flutter's Android embedding (not the real engine): a native view shown by Flutter.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
