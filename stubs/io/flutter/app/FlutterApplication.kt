// Stand-in for Flutter's Android embedding (not the real engine): the app's Application base.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
