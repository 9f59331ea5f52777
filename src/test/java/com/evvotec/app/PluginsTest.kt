/*
 * Tests three app plugins through their channels: analytics events forwarded to a mocked
 * MobclickAgent, the signing-certificate hash and its error, and video metadata read from a
 * shadowed MediaMetadataRetriever. Each test launches the app first so the plugins are attached to
 * its engine.
 */
package com.evvotec.app

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.MediaMetadataRetriever
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mockito.Mockito.mockStatic
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class PluginsTest : AppTest() {
    @Test
    fun umengAnalyticsRecordsEventsWithAndWithoutParams() {
        val activity = launch().get()
        val channel = "com.evvotec.app/umeng_analytics"
        mockStatic(MobclickAgent::class.java).use { umeng ->
            activity.dart.callFromDart(channel, "onEvent", mapOf("eventId" to "play", "params" to mapOf("id" to 7)))
            activity.dart.callFromDart(channel, "onEvent", mapOf("eventId" to "open"))
            // The params map reaches onEventObject unchanged, and the call without params uses
            // onEvent; both get the application context.
            umeng.verify { MobclickAgent.onEventObject(activity.applicationContext, "play", mapOf<String, Any>("id" to 7)) }
            umeng.verify { MobclickAgent.onEvent(activity.applicationContext, "open") }
        }
    }

    @Test
    fun apiSecurityHashesTheSigningCertificateOrRefusesWithoutOne() {
        val activity = launch().get()
        val channel = "com.evvotec.app/api_security"
        val packageInfo = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // One certificate of bytes 1, 2, 3 is set in signingInfo, the source read on API 28 and
        // above.
        packageInfo.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }

        // The expected value is the lowercase hex SHA-256 of those three bytes.
        assertEquals(
            "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81",
            activity.dart.callFromDart(channel, "getAppSignature").value
        )
        packageInfo.signingInfo = null
        // With no signingInfo there is no signer, so the call is refused.
        assertEquals("SIGNATURE_ERROR", activity.dart.callFromDart(channel, "getAppSignature").errorCode)
    }

    @Test
    fun videoParserReadsTheVideoOrAnswersParseError() {
        val activity = launch().get()
        val channel = "com.evvotec.app/video_parser"
        val path = "/sdcard/clip.mp4"
        // Metadata is registered as strings for this path, and the plugin answers it as Longs.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        // setDataSource throws on this path, and the plugin turns that into PARSE_ERROR.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp4"), IllegalArgumentException("unreadable"))

        assertEquals(
            mapOf("duration" to 12500L, "width" to 1920L, "height" to 1080L, "rotation" to 90L),
            activity.dart.callFromDart(channel, "parseVideo", mapOf("path" to path)).value
        )
        assertEquals("PARSE_ERROR", activity.dart.callFromDart(channel, "parseVideo", mapOf("path" to "/sdcard/broken.mp4")).errorCode)
    }
}
