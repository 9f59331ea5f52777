/*
 * Drives the ad plugin end to end through the Dart executor. Each test launches the app,
 * initialises the SDK, loads an ad or creates an ad view, taps the YLAdSdk placeholder, then
 * checks the callbacks that reached Dart for view id v1. YLAdSdk posts its callbacks on the main
 * looper, so the helpers idle it before reading results. Tests that need the rewarded video or a
 * slow load advance the looper clock instead.
 */
package com.dalvovex.plugin

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import com.dalvovex.sspad.sdk.YLAdSdk
import com.evvotec.app.AppTest
import com.evvotec.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class DalvovexPluginTest : AppTest() {
    /**
     * Launched on first use, so every helper in a test works on the same activity.
     */
    private val controller by lazy { launch() }
    private val activity: MainActivity get() = controller.get()
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Before
    fun initSdk() {
        val reply = activity.dart.callFromDart("dalvovex_plugin", "initSdk", mapOf("mediaId" to "media1", "isDebug" to true))
        assertTrue(reply.answered && reply.errorCode == null)
    }

    @After
    fun fastLoads() {
        // YLAdSdk is a single object whose delay outlives a test, so the delay is put back to 0
        // after each test.
        YLAdSdk.loadMillis = 0
    }

    /**
     * Idling runs the callbacks that YLAdSdk posts with zero delay before the test goes on.
     */
    private fun load(method: String, adId: String) =
        activity.dart.callFromDart("dalvovex_plugin", method, mapOf("adId" to adId, "viewId" to "v1")).also { idle() }

    /**
     * The type picks the registered factory, and params become the creation params, so viewId v1
     * here is the id that events() filters on.
     */
    private fun createView(type: String, params: Map<String, Any>): View =
        activity.flutterEngine!!.platformViewRegistry.createView(activity, type, 7, params)!!.getView()!!.also { idle() }

    /** The actions that reached Dart for viewId v1, each as type:action. */
    private fun events(): List<String> {
        // Runs pending callbacks first, then requires every message on the channel to be
        // onAdCallback before keeping those for v1.
        idle()
        return activity.dart.sentToDart("dalvovex_plugin")
            .also { calls -> assertTrue(calls.all { it.method == "onAdCallback" }) }
            .map { it.arguments as Map<*, *> }
            .filter { it["viewId"] == "v1" }
            .map { "${it["type"]}:${it["action"]}" }
    }

    private fun tap(root: View, word: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
        // single() fails the test when no view, or more than one, shows the word.
        found.single().performClick()
    }

    /** Taps the placeholder, then its close control. */
    private fun clickAndClose(root: View) {
        tap(root, "广告")
        tap(root, "关闭")
    }

    @Test
    fun initSdkRefusesMissingArguments() {
        val reply = activity.dart.callFromDart("dalvovex_plugin", "initSdk", mapOf("mediaId" to "media1"))
        assertEquals("INVALID_ARGUMENT", reply.errorCode)
    }

    @Test
    fun rewardAdPlaysToTheRewardAndCloses() {
        assertTrue(load("loadRewardAd", "reward1").answered)
        assertEquals(listOf("rewardAd:onAdLoad", "rewardAd:onAdShow"), events())
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(YLAdSdk.VIDEO_MILLIS))
        val reward = activity.dart.sentToDart("dalvovex_plugin").last().arguments as Map<*, *>
        assertEquals(true, reward["isReward"])
        // The rewarded placeholder is shown in a dialog, so it is reached through the latest
        // dialog's window.
        clickAndClose(ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals(
            listOf("onAdLoad", "onAdShow", "onVideoComplete", "onReward", "onAdClick", "onAdClose").map { "rewardAd:$it" },
            events()
        )
    }

    @Test
    fun interstitialAdShowsAndCloses() {
        load("loadInterstitialAd", "inter1")
        clickAndClose(ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClick", "onAdClose").map { "interstitialAd:$it" }, events())
    }

    @Test
    fun splashAdCoversTheContentUntilClosedOrFailed() {
        load("loadSplashAd", "splash1")
        // Two children means the splash cover sits over the app's own content; closing it leaves
        // one.
        assertEquals(2, content.childCount)
        clickAndClose(content)
        assertEquals(1, content.childCount)
        // A blank ad id fails in YLAdSdk with ERROR_NO_AD_ID, and the failed load must add no
        // cover.
        load("loadSplashAd", " ")
        assertEquals(1, content.childCount)
        val error = activity.dart.sentToDart("dalvovex_plugin").last().arguments as Map<*, *>
        assertEquals(YLAdSdk.ERROR_NO_AD_ID, error["code"])
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClick", "onAdClose", "onError").map { "splashAd:$it" }, events())
    }

    @Test
    fun lateSplashAdTimesOutOnceAndLeavesTheAppsOwnWindows() {
        val dialog = Dialog(activity).apply { show() }
        // The SDK's first callback is now due 6000 ms after the load, and the test idles for
        // exactly that long.
        YLAdSdk.loadMillis = 6000
        load("loadSplashAd", "splash1")
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(6000))
        assertEquals(1, content.childCount)
        // Only one error may reach Dart for v1, with no load or show, and the app's own dialog
        // must stay attached.
        assertEquals(listOf("splashAd:onError"), events())
        assertTrue(dialog.window!!.decorView.isAttachedToWindow)
        YLAdSdk.loadMillis = 0
        load("loadSplashAd", " ")
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
        assertTrue(dialog.window!!.decorView.isAttachedToWindow)
    }

    @Test
    fun nativeAdFillsItsPlatformView() {
        val view = createView("dalvovex_native_ad", mapOf("adId" to "native1", "viewId" to "v1", "width" to 320, "height" to 180))
        clickAndClose(view)
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClick", "onAdClose").map { "nativeAd:$it" }, events())
    }

    @Test
    fun bannerAdFillsItsPlatformView() {
        val view = createView("dalvovex_banner_ad", mapOf("adId" to "banner1", "viewId" to "v1"))
        clickAndClose(view)
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClick", "onAdClose").map { "bannerAd:$it" }, events())
    }

    @Test
    fun channelIsCleanedUpWhenTheEngineLetsThePluginGo() {
        val dart = activity.dart
        controller.destroy()
        DalvovexAdManager.sendCallback("v1", "bannerAd", "onAdShow")
        idle()
        assertTrue(dart.sentToDart("dalvovex_plugin").isEmpty())
        // With no handler left on the channel, the call comes back as not implemented.
        assertTrue(dart.callFromDart("dalvovex_plugin", "initSdk", mapOf("mediaId" to "m", "isDebug" to false)).notImplemented)
    }
}
