/*
 * Robolectric tests that start MainActivity the way the launcher does and check its kiosk WebView.
 * They cover the full-screen layout and settings, the home page load, the back key, the URL
 * allowlist in the WebViewClient, the focus script, error retry backoff, recovery from a renderer
 * crash, system-bar hiding, lifecycle forwarding and debug-only contents debugging. Client
 * callbacks are called directly with hand-built requests and errors. The main looper is advanced
 * in virtual time so that scheduled reloads can be seen.
 */
package solutions.kuro.tv

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built on first use, so each test that touches it launches one activity; the debugging test
     * never reads it and calls launch itself.
     */
    private val controller by lazy { launch() }
    private val activity get() = controller.get()
    /**
     * These getters look the views up again on every read, so after a rebuild they return the new
     * WebView and its client rather than a stale one.
     */
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private val web get() = root.getChildAt(0) as WebView
    private val client get() = shadowOf(web).webViewClient
    private val lastUrl get() = shadowOf(web).lastLoadedUrl

    // Started the way the launcher starts it: the manifest's launcher intent for the package.
    private fun launch(): ActivityController<MainActivity> {
        // The assertion below proves the manifest's launcher entry for this package resolves to
        // MainActivity; setup() then drives the activity through create, start and resume.
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("solutions.kuro.tv.kiosk")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun launcherIntentStartsFullScreenWebViewOnHomePage() {
        val web = web
        assertNull(activity.actionBar)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, web.importantForAutofill)
        assertEquals(HOME, lastUrl)
        println("MainActivity started from the launcher intent; loaded $lastUrl")
    }

    @Test
    fun backKeyAlwaysLoadsHomeAndNeverExits() {
        // One own-host page outside the home path and one foreign page; back must load HOME from
        // either, sent as a full down-and-up press.
        for (page in listOf("$SITE/cv/other", "https://notyoutube.com/")) {
            web.loadUrl(page)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertEquals(HOME, lastUrl)
        }
        // Still not finishing after both presses shows that back never closes the kiosk.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun allowlistPassesOwnHostAndFrameHostsInSubframesOnly() {
        // True from shouldOverrideUrlLoading means the load is stopped. The own host passes in the
        // main frame, frame hosts pass only in subframes, and other hosts fail even in subframes.
        // A hostless URL, http on the own host and intent URLs are blocked, while about, data and
        // blob URLs pass.
        fun blocked(url: String, mainFrame: Boolean = true) =
            client.shouldOverrideUrlLoading(web, request(url, mainFrame))
        assertFalse(blocked("$SITE/kk/next"))
        assertTrue(blocked("https://youtube.com/embed/x"))
        assertFalse(blocked("https://youtube.com/embed/x", mainFrame = false))
        assertFalse(blocked("https://i.ytimg.com/vi/x.jpg", mainFrame = false))
        assertTrue(blocked("https://notyoutube.com/", mainFrame = false))
        assertTrue(blocked("https:/kk/"))
        assertTrue(blocked("http://tvportal.example/kk/"))
        assertTrue(blocked("intent://tvportal.example/kk/"))
        for (url in listOf("about:blank", "data:text/html,x", "blob:$SITE/1")) assertFalse(blocked(url))
        // The subframe block of the unrelated host must leave this exact message under the KuroTV
        // tag.
        assertTrue(ShadowLog.getLogsForTag("KuroTV").any { it.msg == "blocked navigation to host=notyoutube.com" })
    }

    @Test
    @Suppress("DEPRECATION")
    fun legacyAllowlistBlocksNullAndPassesFrameHosts() {
        // In the deprecated String overload a null URL is blocked, and a host that only starts
        // with the site's name must not pass as the site.
        assertTrue(client.shouldOverrideUrlLoading(web, null as String?))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.youtube-nocookie.com/embed/x"))
        assertFalse(client.shouldOverrideUrlLoading(web, "$SITE/kk/next"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://tvportal.example.evil/"))
    }

    @Test
    fun mainFramePageStartedOnDeniedHostLoadsHome() {
        // Loading first makes lastUrl the own page, so an unchanged value after idling proves an
        // allowed start posts no redirect.
        web.loadUrl("$SITE/kk/next")
        client.onPageStarted(web, "$SITE/kk/next", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$SITE/kk/next", lastUrl)
        // A main-frame start on a denied host is sent home through a posted task, hence the idle
        // before checking.
        client.onPageStarted(web, "https://www.youtube.com/watch?v=x", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HOME, lastUrl)
    }

    @Test
    fun noRequestIsInterceptedFromApi24() {
        // Null lets the WebView fetch normally, even for a host the allowlist would block.
        assertNull(client.shouldInterceptRequest(web, request("https://evil.example/")))
    }

    @Test
    fun firstFocusRunsOnOwnHostOutsideCv() {
        // Evaluating a dummy script first clears lastEvaluatedJavascript, so only a script run by
        // this callback can contain the marker.
        fun focusRuns(url: String?, finished: Boolean = false): Boolean {
            web.evaluateJavascript("none", null)
            if (finished) client.onPageFinished(web, url) else client.onPageCommitVisible(web, url)
            return shadowOf(web).lastEvaluatedJavascript.contains("__kuroTvFocusRun")
        }
        assertTrue(focusRuns("$SITE/kk/"))
        assertTrue(focusRuns("$SITE/login.html", finished = true))
        assertTrue(focusRuns(SITE))
        // Pages under cv never get the focus script, whether the callback is commit-visible or
        // finished.
        assertFalse(focusRuns("$SITE/cv/1"))
        assertFalse(focusRuns("$SITE/cv/1", finished = true))
        assertFalse(focusRuns("https://youtube.com/kk/"))
        assertFalse(focusRuns(null))
    }

    @Test
    fun mainFrameErrorsRetryWithBackoffUntilAPageFinishes() {
        val looper = shadowOf(Looper.getMainLooper())
        // A subframe error schedules nothing: ten virtual minutes pass without a reload.
        client.onReceivedError(web, request("$SITE/app.js", mainFrame = false), ERROR)
        looper.idleFor(Duration.ofMinutes(10))
        assertEquals(0, shadowOf(web).reloadInvocations)
        var reloads = 0
        // Each round checks that no reload happens one millisecond before the delay and exactly
        // one happens at the delay.
        fun retriesAfter(seconds: Long) {
            // The error can come before the failed page starts, and that page also finishes;
            // neither may restart the backoff.
            client.onReceivedError(web, request(HOME), ERROR)
            client.onPageStarted(web, HOME, null)
            client.onPageFinished(web, HOME)
            looper.idleFor(Duration.ofMillis(seconds * 1000 - 1))
            assertEquals(reloads, shadowOf(web).reloadInvocations)
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(++reloads, shadowOf(web).reloadInvocations)
        }
        // The delay doubles from 5 seconds and stops at 300: 160 doubled would be 320, so it is
        // held at 300.
        for (seconds in listOf(5L, 10, 20, 40, 80, 160, 300, 300)) retriesAfter(seconds)
        // A start and finish with no error before it resets the backoff, so the next failure waits
        // 5 seconds again.
        client.onPageStarted(web, HOME, null)
        client.onPageFinished(web, HOME)
        retriesAfter(5)
    }

    @Test
    fun renderProcessGoneRebuildsTheWebView() {
        // The old view and client are kept to check them after the rebuild; the error below leaves
        // a retry pending across the crash.
        val old = web
        val oldClient = client
        oldClient.onReceivedError(old, request(HOME), ERROR)
        // Returning true tells the framework the app handled the dead renderer.
        assertTrue(oldClient.onRenderProcessGone(old, GONE))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNull(old.parent)
        assertEquals(1, root.childCount)
        assertNotSame(old, web)
        // The replacement gets a client of the same class, so allowlist and retry logic carry
        // over.
        assertSame(oldClient.javaClass, client.javaClass)
        assertEquals(HOME, lastUrl)
        // The retry from before the crash lands on the new WebView after the first 5-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun windowFocusHidesSystemBarsUntilASwipe() {
        // Hiding is triggered by gaining window focus, not by creation.
        controller.windowFocusChanged(true)
        val insets = activity.window.insetsController!!
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        // None of the system-bar bits are requested visible, so the bars stay hidden until the
        // user swipes.
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
    }

    @Test
    fun lifecyclePausesResumesAndDestroysTheWebView() {
        val web = web
        // setup() already resumed the WebView and has not paused it.
        assertTrue(shadowOf(web).wasOnResumeCalled())
        assertFalse(shadowOf(web).wasOnPauseCalled())
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        // A retry is pending when the activity is destroyed; ten minutes later nothing has
        // reloaded, so destruction cancels it.
        client.onReceivedError(web, request(HOME), ERROR)
        controller.stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(0, shadowOf(web).reloadInvocations)
    }

    @Test
    @Config(shadows = [DebugFlagShadowWebView::class])
    fun onlyDebuggableBuildsEnableContentsDebugging() {
        // The companion value outlives each launch, so it is cleared first; null means the setter
        // was never called.
        DebugFlagShadowWebView.debugging = null
        launch()
        assertNull(DebugFlagShadowWebView.debugging)
        // Marking the app debuggable before the second launch must turn the setter call on with
        // true.
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        launch()
        assertEquals(true, DebugFlagShadowWebView.debugging)
    }

    // Records the flag that Robolectric's own shadow drops.
    @Implements(WebView::class)
    class DebugFlagShadowWebView : ShadowWebView() {
        companion object {
            /**
             * Null until the static setter runs; then it holds the last value passed.
             */
            var debugging: Boolean? = null

            @JvmStatic
            @Implementation(methodName = "setWebContentsDebuggingEnabled")
            fun recordWebContentsDebugging(enabled: Boolean) {
                debugging = enabled
            }
        }
    }

    /**
     * A minimal request where only the URL and the main-frame flag vary; every request is a plain
     * GET without gesture or redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        const val SITE = "https://tvportal.example"
        /**
         * The full home URL with its query string, so lastUrl comparisons are exact.
         */
        const val HOME = "$SITE/kk/?kuroTv=1&kuroAppVersion=2.1.474&kuroAppBuild=474&kuroSourceCommit=7d468e9fce380d58"
        /**
         * A host-lookup failure shared by every test that needs a main-frame error.
         */
        val ERROR = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        @Suppress("DEPRECATION")
        val GONE = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
    }
}
