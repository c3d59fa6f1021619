package solutions.kuro.tv

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.io.ByteArrayInputStream

/**
 * Full-screen WebView over the TV web UI. Navigation is pinned to the site's own host;
 * a few third-party hosts are allowed in subframes only.
 */
class MainActivity : ComponentActivity() {

    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryDelayMs = INITIAL_RETRY_MS
    /**
     * This must be the same host as in getHome(), or the home page itself would be blocked.
     */
    private val kuroHost = Uri.parse("https://tvportal.example").host.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this)
        setContentView(root)

        CookieManager.getInstance().setAcceptCookie(true)

        createWebView()
        // createWebView has just assigned web, so this load always runs.
        web?.loadUrl(getHome())

        // Back never exits the app; it always returns to the home page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goHome()
        })
    }

    private fun getHome(): String =
        "https://tvportal.example/kk/" +
            "?kuroTv=1" +
            "&kuroAppVersion=${BuildConfig.VERSION_NAME}" +
            "&kuroAppBuild=${BuildConfig.VERSION_CODE}" +
            "&kuroSourceCommit=${BuildConfig.SOURCE_COMMIT}"

    private fun goHome() {
        Log.i(TAG, "back -> home page")
        web?.loadUrl(getHome())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        val view = WebView(this)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Media can start without a key press, because a remote gives no touch gesture.
            mediaPlaybackRequiresUserGesture = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            }
        }
        // The debuggable flag is set only in debug builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Debug builds only: chrome://inspect from a connected computer.
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Keep cookies first-party.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        view.webViewClient = KuroClient()
        root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        web = view
    }

    // --- allowlist ---

    /** https on the site's host; https on FRAME_HOSTS (and their subdomains) for subframes
     *  only; about:, data: and blob: URLs everywhere. Everything else is denied. */
    private fun allowed(uri: Uri, mainFrame: Boolean): Boolean {
        return when (uri.scheme) {
            "https" -> {
                // An https URL without a host is denied.
                val host = uri.host ?: return false
                // The leading dot keeps a host such as notyoutube.com from matching youtube.com.
                // The bare host only matches exactly. The main frame never gets FRAME_HOSTS.
                host == kuroHost || (!mainFrame && FRAME_HOSTS.any { host == it || host.endsWith(".$it") })
            }
            "about", "data", "blob" -> true
            else -> false
        }
    }


    // --- fullscreen ---

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can come back while the window lacks focus, so they are hidden again each time
        // focus returns.
        if (hasFocus) immersive()
    }

    // Hide the status and navigation bars; a swipe shows them briefly.
    @Suppress("DEPRECATION")
    private fun immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
        }
    }

    // --- lifecycle ---

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onPause() {
        // Cookies are flushed before pausing, so a login survives if the process is killed while
        // in the background.
        CookieManager.getInstance().flush()
        // The order is flush, then pause the view, then super. onResume runs in the reverse order.
        web?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops any pending retry so that no reload is posted after the view is destroyed.
        handler.removeCallbacksAndMessages(null)
        web?.destroy()
        super.onDestroy()
    }

    // --- WebViewClient ---

    private inner class KuroClient : WebViewClient() {

        // Set by a main-frame error, cleared when the failed page finishes.
        private var failed = false

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            if (allowed(request.url, request.isForMainFrame)) return false
            Log.i(TAG, "blocked navigation to host=${request.url.host ?: request.url.scheme}")
            return true
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // A null URL is blocked. This overload has no frame information, so FRAME_HOSTS pass
            // here. A main-frame load on one of them is still stopped by onPageStarted.
            val uri = url?.let(Uri::parse) ?: return true
            if (allowed(uri, false)) return false
            Log.i(TAG, "blocked navigation to host=${uri.host ?: uri.scheme}")
            return true
        }

        // Below API 24 only: a denied main-frame request gets an empty response and the
        // home page is loaded instead.
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            // On API 24 and up, subframes and allowed main-frame requests are never intercepted.
            // Returning null lets the WebView fetch normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ||
                !request.isForMainFrame || allowed(request.url, true)
            ) {
                return null
            }
            // This callback does not run on the UI thread, so the WebView calls are posted.
            view.post { view.stopLoading(); view.loadUrl(getHome()) }
            // The empty body stands in for the denied page until the posted home load replaces it.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Backstop for main-frame loads that never went through shouldOverrideUrlLoading.
            val uri = url?.let(Uri::parse)
            if (uri != null && !allowed(uri, true)) {
                Log.i(TAG, "blocked main frame host=${uri.host ?: uri.scheme}")
                // The load is stopped before the home page is queued. Posting keeps loadUrl out of
                // this callback.
                view.stopLoading()
                view.post { view.loadUrl(getHome()) }
                return
            }
            super.onPageStarted(view, url, favicon)
        }

        // First chance at the initial focus: as soon as the page is first drawn.
        override fun onPageCommitVisible(view: WebView, url: String?) {
            // This may run on both commit and finish. The script's window flag makes a second call
            // while a round is active return without starting another.
            if (wantsFirstFocus(url)) view.evaluateJavascript(FIRST_FOCUS_JS, null)
        }

        // Pages on the site's host, except those under /cv/.
        private fun wantsFirstFocus(url: String?): Boolean =
            url != null && Uri.parse(url).let {
                // A missing path counts as "", so the page still gets the focus script.
                it.host == kuroHost && (it.path ?: "").let { path ->
                    !path.startsWith("/cv/")
                }
            }

        override fun onPageFinished(view: WebView, url: String?) {
            // A page that finished without an error restarts backoff at the shortest delay.
            if (!failed) retryDelayMs = INITIAL_RETRY_MS
            failed = false
            // Persist cookies, and give the focus script another round for late content.
            CookieManager.getInstance().flush()
            if (wantsFirstFocus(url)) view.evaluateJavascript(FIRST_FOCUS_JS, null)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Failed subresources never trigger a reload. Only the page itself does.
            if (!request.isForMainFrame) return
            scheduleRetry()
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // API 21-22 backstop; above 22 the request-based overload handles every error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) scheduleRetry()
        }

        // Reload after the current delay, doubling it up to MAX_RETRY_MS.
        private fun scheduleRetry() {
            val delay = retryDelayMs
            // The delay is read before doubling, so retries wait 5 s, 10 s, 20 s, 40 s, 80 s, 160
            // s and then stay at 300 s. onPageFinished resets it to 5 s once a page loads.
            failed = true
            retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
            handler.postDelayed({ web?.reload() }, delay)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true keeps the app alive. Remove and destroy the dead view, then
            // build a replacement and load the home page.
            root.removeView(view)
            view.destroy()
            web = null
            createWebView()
            // A retry that is still pending calls web?.reload(), so it reloads the new view.
            web?.loadUrl(getHome())
            return true
        }
    }

    companion object {
        private const val TAG = "KuroTV"
        /**
         * Retries back off from 5 s to at most 5 min.
         */
        private const val INITIAL_RETRY_MS = 5_000L
        private const val MAX_RETRY_MS = 300_000L

        // Third-party hosts (and their subdomains) allowed in subframes only.
        private val FRAME_HOSTS = listOf(
            "cdn.ckeditor.com",
            "youtube.com",
            "youtube-nocookie.com",
            "ytimg.com",
        )

        // Keeps the focused element centred, and for ~6 s (until a key is pressed or
        // the page takes focus itself) focuses the best element it can find.
        private val FIRST_FOCUS_JS = """
(function () {
  // Measured 2026-10-21 on /kk/ (CDP log, emulator 960x540): the WebView's spatial
  // navigation only moves focus to an element already inside the visible part of the
  // scroller; otherwise one DOWN just scrolls 40 px. Row 2 of the kiosk picker sat 22 px
  // below the screen, so DOWN from row 1 only nudged the page (a 2nd DOWN was needed),
  // and a newly focused card stayed half cut off. Keeping the focused element centred
  // (as TV launchers do) keeps the next row in view, so one press always reaches it.
  if (!window.__kuroTvCenterOnFocus) {
    window.__kuroTvCenterOnFocus = true;
    document.addEventListener('focusin', function (e) {
      var t = e.target;
      if (t && t !== document.body && t.scrollIntoView) t.scrollIntoView({ block: 'center', inline: 'nearest' });
    }, true);
  }
  if (window.__kuroTvFocusRun) return 'running';
  window.__kuroTvFocusRun = true;
  var pressed = false;
  addEventListener('keydown', function () { pressed = true; }, { capture: true, once: true });
  // RETIRED (measured on /kk/: the kiosk cards arrived after two equal polls, so the tiny
  // menu toggle was chosen): var lastCount = -1, tries = 0; ... if (n === lastCount ...) pick.
  // Now: re-choose every 300 ms for ~6 s while the focus is still ours (or none) and no
  // key has been pressed, so late content (the cards) wins.
  var mine = null, tries = 0;
  (function tick() {
    var a = document.activeElement;
    var free = !a || a === document.body || a === document.documentElement || a === mine;
    if (pressed || !free) { window.__kuroTvFocusRun = 'done'; return; }
    var best = pickNow();
    // (not `best !== mine`: measured on login.html, the Center select is briefly disabled
    // while centers load, drops focus, and must be focused again once it is enabled)
    if (best && best !== document.activeElement) {
      best.focus({ preventScroll: true });
      best.scrollIntoView({ block: 'nearest', inline: 'nearest' });
      mine = best;
    }
    if (++tries < 20) setTimeout(tick, 300);
    else window.__kuroTvFocusRun = false; // onPageFinished may start one more round
  })();
function pickNow() {
  var sel = 'button,a[href],select,input:not([type=hidden]),textarea,[tabindex]';
  var ok = function (e) {
    if (e.disabled || e.tabIndex < 0 || e.closest('[hidden],[inert]')) return false;
    var r = e.getBoundingClientRect();
    if (r.width < 1 || r.height < 1) return false;
    var s = getComputedStyle(e);
    return s.visibility !== 'hidden' && s.display !== 'none';
  };
  var all = Array.prototype.filter.call(document.querySelectorAll(sel), ok);
  if (!all.length) return null;
  var pick = all.filter(function (e) { return e.hasAttribute('autofocus'); })[0] ||
    all.filter(function (e) { return /^(SELECT|INPUT|TEXTAREA)$/.test(e.tagName); })[0];
  if (!pick) {
    var area = function (e) { var r = e.getBoundingClientRect(); return r.width * r.height; };
    pick = all.reduce(function (b, e) { return area(e) > area(b) ? e : b; });
  }
  return pick;
}
})();
""".trimIndent()
    }
}
