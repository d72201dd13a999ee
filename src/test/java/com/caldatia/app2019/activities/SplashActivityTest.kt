package com.caldatia.app2019.activities

import android.app.Activity
import android.content.Context
import android.os.Looper
import checkserver.CheckServer
import com.caldatia.app2019.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.ServerSocket
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val track = "http://track.example/?c="
    private var server: CheckServer? = null
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SplashActivity.isUser = false
        // CheckLogin runs on a background thread, and the launch waits for it to end.
        ShadowPausedAsyncTask.overrideExecutor { task -> Thread(task).apply { start() }.join() }
    }

    @After
    fun tearDown() {
        server?.stop()
        listOf("applink.target", "https.proxyHost", "https.proxyPort").forEach { System.clearProperty(it) }
    }

    // Answers the check with body, or leaves it unanswered when body is null.
    private fun serveBody(body: String?) {
        val port = if (body == null) ServerSocket(0).use { it.localPort } else CheckServer("api.checker.example", body).also {
            server = it
            HttpsURLConnection.setDefaultSSLSocketFactory(it.context.socketFactory)
        }.port
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
    }

    private fun serve(enabled: String?) = serveBody(enabled?.let { "{\"enabled\": \"$it\", \"track\": \"$track\"}" })

    // Starts the manifest's launcher activity as Android would and returns the screen that follows.
    @Suppress("UNCHECKED_CAST")
    private fun launch(afterSplash: () -> Unit = {}): String? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        afterSplash()
        val next = shadowOf(splash).nextStartedActivity?.component?.className
        println("Launched ${cls.simpleName}; next screen: $next; reported: ${events()}")
        return next
    }

    private fun events() = ShadowLog.getLogsForTag("YandexMetrica").map { it.msg }

    private fun prefs() = context.getSharedPreferences(context.getString(R.string.app_sp), Context.MODE_PRIVATE)

    private fun storedUrl() = prefs().getString(SplashActivity.WEB_VIEW_URL, null)

    @Test
    fun enabledCheckOpensWebView() {
        serve("true")
        assertEquals(AuthActivity::class.java.name, launch())
        assertEquals(track, storedUrl())
        assertEquals(listOf("REFERRER_LINK {referrer=null}"), events())
    }

    @Test
    fun disabledOrUnansweredCheckOpensStart() {
        serve("false")
        assertEquals(StartActivity::class.java.name, launch())
        assertEquals(null, storedUrl())

        server?.stop()
        prefs().edit().clear().commit()
        serve(null)
        assertEquals(StartActivity::class.java.name, launch())
    }

    @Test
    fun checkAnsweredAfterTheSplashTimeStillRoutes() {
        serve("true")
        var check: Runnable? = null
        ShadowPausedAsyncTask.overrideExecutor { check = it }
        assertEquals(AuthActivity::class.java.name, launch {
            Thread(check).apply { start() }.join()
            shadowOf(Looper.getMainLooper()).idle()
        })
    }

    @Test
    fun invalidAnswerIsNotCached() {
        serveBody("<html>Server error</html>")
        assertEquals(StartActivity::class.java.name, launch())
        server?.stop()
        serve("true")
        assertEquals(AuthActivity::class.java.name, launch())
    }

    @Test
    fun facebookLinkIsAppendedAndReported() {
        System.setProperty("applink.target", "app://promo/42")
        serve("true")
        assertEquals(AuthActivity::class.java.name, launch())
        assertEquals(track + "app://promo/42", storedUrl())
        assertEquals(listOf("FB_LINK {fb_link=app://promo/42}"), events())
    }

    @Test
    fun secondLaunchReusesSavedJson() {
        serve("true")
        launch()
        assertEquals(AuthActivity::class.java.name, launch())
        assertEquals(1, server!!.requests)
    }
}
