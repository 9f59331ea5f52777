/*
 * Launches the app through its launcher intent and checks what start-up sets up: the application
 * class, a transparent status bar, redirected standard output and an answer on each plugin
 * channel. Progress is printed through the saved out stream, because System.out no longer points
 * to it.
 */
package com.evvotec.app

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start: `mvn -B test -Dtest=AppStartTest` starts the app and prints what started. */
class AppStartTest : AppTest() {
    @Test
    fun launcherStartsMainActivityWithItsPluginsAndChannels() {
        val activity = launch().get()
        out.println("Started ${activity.application.javaClass.name} and ${activity.javaClass.name} on a Flutter engine")

        assertTrue(activity.application is MainApplication)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertNotSame(out, System.out)
        // Each plug-in and channel answers Dart; a call without its argument is refused.
        val refused = mapOf(
            "com.evvotec.app/permissions" to "checkPermission",
            "com.evvotec.app/file_provider" to "getUriForFile",
            "com.evvotec.app/umeng_analytics" to "onEvent",
            "com.evvotec.app/video_parser" to "parseVideo",
            "dalvovex_plugin" to "loadSplashAd"
        )
        for ((channel, method) in refused) {
            // The channel name is the failure message. Each listed handler must refuse an empty
            // argument map.
            assertEquals(channel, "INVALID_ARGUMENT", activity.dart.callFromDart(channel, method, emptyMap<String, Any>()).errorCode)
            out.println("  channel $channel answers")
        }
        // Only an answer is required here, since the signature depends on how the package is
        // signed.
        assertTrue(activity.dart.callFromDart("com.evvotec.app/api_security", "getAppSignature").answered)
    }
}
