// Stand-in for Flutter's Android embedding (not the real engine): plug-ins that need the activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity)
