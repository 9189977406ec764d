/*
 * Tests EJSWebLoader, the activity that hosts the page fragment. Every page is opened as an app
 * would open it, from the intent that EJSWebLoader.go produced. The fragment's web view is then
 * checked through Robolectric shadows: the loaded URL and settings, behaviour without a bean,
 * state restore, pull-to-refresh, finish animations and forwarded activity results.
 */
package com.quaralia.ejs.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebSettings
import com.quaralia.ejs.R
import com.quaralia.ejs.bean.EJSBean
import com.quaralia.ejs.screenshot.capture.ScreenCapture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EJSWebLoaderTest {

    @Test
    fun goShowsThePageInTheFragmentsWebView() {
        val activity = openPage("http://localhost/index.html")
        assertEquals("http://localhost/index.html", shadowOf(activity.fragment.ejsWebView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        // The test expects file pages not to reach every origin, and mixed content to run in
        // compatibility mode.
        assertFalse(activity.fragment.ejsWebView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.fragment.ejsWebView.settings.mixedContentMode)
    }

    @Test
    fun withoutBeanTheActivityToastsAndCloses() {
        // An intent that carries no bean must end in the data-error toast and a finishing
        // activity, and no control is made.
        val activity = Robolectric.buildActivity(EJSWebLoader::class.java, emptyIntent()).setup().get()
        assertEquals(activity.getString(R.string.status_data_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertNull(activity.fragment.webloaderControl)
    }

    @Test
    fun theBeanSurvivesRecreation() {
        val state = Bundle()
        openPage(EJSBean("http://localhost/kept.html")).saveInstanceState(state)
        // The restored activity gets an empty intent, so the URL can only come from the bean saved
        // in the bundle.
        val restored = Robolectric.buildActivity(EJSWebLoader::class.java, emptyIntent()).setup(state).get()
        assertFalse(restored.isFinishing)
        assertEquals("http://localhost/kept.html", shadowOf(restored.fragment.ejsWebView).lastLoadedUrl)
    }

    @Test
    fun pullReloadsThePageAndALoadedPageEndsTheRefresh() {
        val fragment = openPage("http://localhost/index.html").fragment
        val swipe = fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        // SwipeRefreshLayout keeps its listener in a private field. It is read here by reflection
        // to fire a pull without a touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(fragment.ejsWebView).reloadInvocations)
        shadowOf(fragment.ejsWebView).webViewClient.onPageFinished(fragment.ejsWebView, "http://localhost/index.html")
        // Only onPageFinished ends the refresh, so isRefreshing stays true until the reloaded page
        // reports that it has finished.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun finishDestroysTheWebViewAndSlidesOutLoadedPagesOnly() {
        val plain = openPage("http://localhost/index.html")
        plain.finish()
        assertTrue(shadowOf(plain.fragment.ejsWebView).wasDestroyCalled())
        // A page that never finished loading closes without the slide-in enter animation. The next
        // case shows that a finished page does use it.
        assertNotEquals(R.anim.frm_epth5_slide_in_from_bottom, shadowOf(plain).pendingTransitionEnterAnimationResourceId)

        val loaded = openPage("http://localhost/index.html")
        shadowOf(loaded.fragment.ejsWebView).webViewClient.onPageFinished(loaded.fragment.ejsWebView, "http://localhost/index.html")
        loaded.finish()
        assertEquals(R.anim.frm_epth5_slide_in_from_bottom, shadowOf(loaded).pendingTransitionEnterAnimationResourceId)

        // A page under the epth5 scheme closes with the slide-out exit animation even though it
        // never loaded.
        val epth5 = openPage("epth5://app/index")
        epth5.finish()
        assertEquals(R.anim.frm_epth5_slide_out_to_bottom, shadowOf(epth5).pendingTransitionExitAnimationResourceId)
    }

    @Test
    fun screenCaptureGrantReachesScreenCapture() {
        val activity = openPage("http://localhost/index.html")
        val grant = Intent()
        // A RESULT_OK result under request code 22 must hand the very same Intent object to the
        // ScreenCapture singleton.
        shadowOf(activity).callOnActivityResult(22, Activity.RESULT_OK, grant)
        assertSame(grant, ScreenCapture.getInstance().resultData)
        // No assertion follows: the permission result only has to be accepted without throwing.
        activity.onRequestPermissionsResult(1, arrayOf("android.permission.CAMERA"), intArrayOf(0))
    }
}
