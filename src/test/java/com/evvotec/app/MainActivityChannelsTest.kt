/*
 * Exercises the channels that MainActivity answers itself: permissions, file provider URIs and
 * lifecycle messages sent to Dart. Each test launches a fresh activity and talks to it through the
 * Dart executor, completing permission requests and lifecycle steps by hand.
 */
package com.evvotec.app

import android.Manifest
import android.content.pm.PackageManager
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito.mockStatic
import org.robolectric.Shadows.shadowOf
import java.io.File

class MainActivityChannelsTest : AppTest() {
    @Test
    fun permissionsAnswerAtOnceWhenGrantedElseWithTheUsersChoice() {
        val activity = launch().get()
        val channel = "com.evvotec.app/permissions"
        val location = mapOf("permission" to Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = mapOf("permission" to Manifest.permission.RECORD_AUDIO)

        assertEquals(true, activity.dart.callFromDart(channel, "checkPermission", audio).value)
        assertEquals(false, activity.dart.callFromDart(channel, "checkPermission", location).value)
        // A permission that is already granted is answered at once, without a system request.
        assertEquals(true, activity.dart.callFromDart(channel, "requestPermission", audio).value)

        val pending = activity.dart.callFromDart(channel, "requestPermission", location)
        // For a permission not yet granted, the reply stays pending until the activity receives
        // the request result.
        assertFalse(pending.answered)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // Feeding back the same request code with a denial completes the pending reply with false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, pending.value)

        assertEquals("INVALID_ARGUMENT", activity.dart.callFromDart(channel, "requestPermission", emptyMap<String, Any>()).errorCode)
        assertTrue(activity.dart.callFromDart(channel, "openSettings").notImplemented)
    }

    @Test
    fun fileProviderGivesContentUrisForItsPathsOnly() {
        val activity = launch().get()
        val channel = "com.evvotec.app/file_provider"
        val video = File(activity.cacheDir, "video.mp4").apply { writeText("x") }

        // A file under the cache directory maps to a content URI on the provider's cache path. A
        // path outside the provider's roots is refused with FILE_PROVIDER_ERROR.
        assertEquals(
            "content://com.evvotec.app.fileprovider/cache/video.mp4",
            activity.dart.callFromDart(channel, "getUriForFile", mapOf("filePath" to video.path)).value
        )
        assertEquals(
            "FILE_PROVIDER_ERROR",
            activity.dart.callFromDart(channel, "getUriForFile", mapOf("filePath" to "/proc/outside.txt")).errorCode
        )
    }

    @Test
    fun lifecycleReachesDartAndUmengPageStatistics() {
        val controller = launch()
        val activity = controller.get()
        // Umeng's static calls are mocked only inside this block. The resume from launch happens
        // before the mock, so only this pause and resume are verified.
        mockStatic(MobclickAgent::class.java).use { umeng ->
            controller.pause().resume()
            umeng.verify { MobclickAgent.onPause(activity) }
            umeng.verify { MobclickAgent.onResume(activity) }
        }

        val sent = activity.dart.sentToDart("com.evvotec.app/app_lifecycle")
        // The first onResume comes from launch, followed by the pause and resume. Each message
        // carries exactly isConnected and timestamp, and the pause timestamp is no earlier than
        // the first resume's.
        assertEquals(listOf("onResume", "onPause", "onResume"), sent.map { it.method })
        val resumed = sent[0].arguments as Map<*, *>
        assertEquals(setOf("isConnected", "timestamp"), resumed.keys)
        assertTrue(resumed["isConnected"] is Boolean)
        assertTrue(sent[1].argument<Long>("timestamp")!! >= resumed["timestamp"] as Long)
    }
}
