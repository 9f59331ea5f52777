/*
 * Wraps an empty, transparent FrameLayout as a Flutter platform view. At construction it asks
 * DalvovexAdManager to load a native ad into the frame, using the ad id, view id and size taken
 * from the creation params; missing or non-string ids become empty strings. Disposing empties the
 * frame.
 */
package com.dalvovex.plugin.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.dalvovex.plugin.DalvovexAdManager
import io.flutter.plugin.platform.PlatformView

/**
 * 信息流广告平台视图
 *
 * 创建时由 DalvovexAdManager 把广告加载进容器，并通过它发送回调。
 */
class DalvovexNativeAdPlatformView(
    activity: Activity,
    creationParams: Map<String, Any>
) : PlatformView {

    private val container: FrameLayout = FrameLayout(activity)
    private val adId: String = creationParams["adId"] as? String ?: ""
    private val viewId: String = creationParams["viewId"] as? String ?: ""
    /**
     * Any Number is accepted, since Dart may send an int or a double: 180.9 becomes 180, and a
     * missing or non-numeric size becomes 0.
     */
    private val width: Int = (creationParams["width"] as? Number)?.toInt() ?: 0
    private val height: Int = (creationParams["height"] as? Number)?.toInt() ?: 0

    init {
        container.setBackgroundColor(Color.TRANSPARENT)
        DalvovexAdManager.loadNativeAdIntoView(activity, adId, viewId, container, width, height)
    }

    override fun getView(): View = container

    override fun dispose() {
        container.removeAllViews()
    }
}
