/*
 * Checks MainApplication.onCreate in a secondary process: WebView gets a data-directory suffix,
 * and Umeng is configured from manifest metadata.
 */
package com.evvotec.app

import android.os.Bundle
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.mockito.Mockito.mockStatic
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

class MainApplicationTest : AppTest() {
    /**
     * Reads WebViewFactory's static suffix by reflection; it is null until onCreate sets one.
     */
    private fun webViewSuffix(): String? =
        ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix")

    @Test
    fun onCreateSuffixesWebViewOutsideTheMainProcessAndStartsUmengFromTheManifest() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertNull(webViewSuffix())

        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("UMENG_APPKEY", "key123")
                // A blank channel is given so the verify below can check the channel onCreate uses
                // in its place.
                putString("UMENG_CHANNEL", " ")
            }
        // The test expects the WebView suffix to equal this process name.
        ShadowApplication.setProcessName("com.evvotec.app:remote")
        mockStatic(UMConfigure::class.java).use { umeng ->
            app.onCreate()
            umeng.verify { UMConfigure.init(app, "key123", "GooglePlay", UMConfigure.DEVICE_TYPE_PHONE, null) }
        }
        assertEquals("com.evvotec.app:remote", webViewSuffix())
    }
}
