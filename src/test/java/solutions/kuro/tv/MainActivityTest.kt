package solutions.kuro.tv

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Started the way the launcher starts it: the manifest's launcher intent for the package.
    private val controller: ActivityController<MainActivity> by lazy {
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("solutions.kuro.tv.kiosk")!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    private val web get() = root.getChildAt(0) as WebView
    private val lastUrl get() = shadowOf(web).lastLoadedUrl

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

    companion object {
        const val SITE = "https://tvportal.example"
        const val HOME = "$SITE/kk/?kuroTv=1&kuroAppVersion=2.1.474&kuroAppBuild=474&kuroSourceCommit=7d468e9fce380d58"
    }
}
