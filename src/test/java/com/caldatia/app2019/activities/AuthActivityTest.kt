package com.caldatia.app2019.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.caldatia.app2019.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Robolectric has no WebView provider, whose statics answer FileChooserParams.parseResult: this
 * stand-in answers it as the provider does, with the picked Uri, or null when nothing was picked.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class AuthActivityTest {

    private val url = "http://track.example/?c=null"
    private val context: Context = RuntimeEnvironment.getApplication()

    init {
        context.getSharedPreferences(context.getString(R.string.app_sp), Context.MODE_PRIVATE).edit()
            .putString(SplashActivity.WEB_VIEW_URL, url).commit()
    }

    private fun start(): ActivityController<AuthActivity> = Robolectric.buildActivity(AuthActivity::class.java).setup()

    private fun view(activity: Activity) = activity.findViewById<WebView>(R.id.wvContent)

    private fun web(activity: Activity) = shadowOf(view(activity))

    private fun dialogShowing() = ShadowDialog.getLatestDialog().isShowing

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values.add(value?.toList()) }
    }

    @Test
    fun loadsStoredUrlAndKeepsLinksInside() {
        val activity = start().get()
        val web = web(activity)
        assertEquals(url, web.lastLoadedUrl)
        assertTrue(dialogShowing())

        val view = view(activity)
        val client = web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view, "http://track.example/next"))
        assertEquals("http://track.example/next", web.lastLoadedUrl)

        client.onPageStarted(view, url, null)
        client.onPageFinished(view, url)
        assertFalse(dialogShowing())
        client.onLoadResource(view, "http://track.example/late.js")
        assertFalse(dialogShowing())
        client.onPageStarted(view, url, null)
        client.onLoadResource(view, "http://track.example/app.js")
        assertTrue(dialogShowing())
        client.onReceivedError(view, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("http://track.example/app.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertFalse(dialogShowing())
    }

    @Test
    fun fileChooserHandsPickToPage() {
        val activity = start().get()
        val chrome = web(activity).webChromeClient
        val view = view(activity)
        val first = Answers()
        assertTrue(chrome.onShowFileChooser(view, first, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AuthActivity.REQUEST_FILE_SELECT, request.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)

        val second = Answers()
        chrome.onShowFileChooser(view, second, params)
        assertEquals(listOf<List<Uri>?>(null), first.values)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), second.values)

        val cancelled = Answers()
        chrome.onShowFileChooser(view, cancelled, params)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), cancelled.values)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val unopened = Answers()
        assertFalse(chrome.onShowFileChooser(view, unopened, params))
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
        assertTrue(unopened.values.isEmpty())
    }

    @Test
    fun backStepsThroughHistoryThenExitsOnDoublePress() {
        val activity = start().get()
        activity.onBackPressed()
        assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        web(activity).pushEntryToHistory(url)
        web(activity).pushEntryToHistory("http://track.example/next")
        activity.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun historyIsRestoredUnderTheSameFingerprint() {
        val first = start()
        web(first.get()).pushEntryToHistory("http://track.example/next")
        first.saveInstanceState(Bundle())

        val restored = view(start().get())
        assertEquals("http://track.example/next", restored.copyBackForwardList().currentItem?.url)
        assertEquals(1, restored.copyBackForwardList().size)

        context.getSharedPreferences(AuthActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(AuthActivity.PREFERENCES_KEY_ANDROID_VERSION, "another build").commit()
        assertEquals(url, web(start().get()).lastLoadedUrl)
        assertFalse(File(context.filesDir, "webViewHistory").exists())
    }
}
