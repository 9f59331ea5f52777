package com.evvotec.app

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does and plays Dart through the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val out = System.out
    private val err = System.err

    /** MainActivity discards stdout and stderr: give them back to the test runner. */
    @After
    fun restoreOutput() {
        System.setOut(out)
        System.setErr(err)
    }

    /** The manifest's launcher activity, created, started and resumed. */
    protected fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(launcher, intent).setup()
    }

    protected val MainActivity.dart: DartExecutor get() = flutterEngine!!.dartExecutor

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
