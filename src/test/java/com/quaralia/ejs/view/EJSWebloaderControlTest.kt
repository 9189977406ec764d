/*
 * Drives EJSWebloaderControl through the clients of the page's web view, acting as both the page
 * and the system. Before each test pageA is opened, and helpers call the shadowed WebChromeClient
 * and WebViewClient directly. prompt() stands in for the page's prompt(), so bridge calls written
 * as BRIDGE + handler?json reach the control's handlers, and register() uses it to bind page
 * events. Results are read back from the last evaluated script, dialogs, toasts, config values and
 * the control's history and views.
 */
package com.quaralia.ejs.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import com.quaralia.core.config.ConfigReader
import com.quaralia.core.util.network.NetworkUtil
import com.quaralia.ejs.R
import com.quaralia.ejs.WebChromeExtension
import com.quaralia.ejs.WebClientExtension
import com.quaralia.ejs.WebViewExtension
import com.quaralia.ejs.view.webview.EJSWebChromeClient
import com.quaralia.ejs.view.webview.EJSWebView
import com.quaralia.ejs.view.webview.EJSWebViewClient
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EJSWebloaderControlTest {
    private val pageA = "http://localhost/a.html"
    private lateinit var activity: EJSWebLoader
    private lateinit var webView: EJSWebView

    @Before
    fun openPageA() {
        activity = openPage(pageA)
        webView = activity.fragment.ejsWebView
    }

    private fun chrome() = shadowOf(webView).webChromeClient

    private fun client() = shadowOf(webView).webViewClient

    /** What the page's prompt(url) returns. */
    private fun prompt(url: String): String? {
        // Stays null if the chrome client never completes the prompt result.
        var answer: String? = null
        // The receiver lambda runs when the result is confirmed or cancelled. stringResult holds
        // the text the page's prompt would get back.
        chrome().onJsPrompt(webView, pageA, url, "", JsPromptResult { answer = (it as JsPromptResult).stringResult })
        return answer
    }

    /**
     * Binds function as the page's handler for event; for example, key OnClickBack with handler
     * onBack.
     */
    private fun register(event: String, function: String) =
        prompt(BRIDGE + "registerEvent?{\"key\":\"$event\",\"handler\":\"$function\"}")

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun backCallsThePagesOnClickBackHandler() {
        register("OnClickBack", "onBack")
        activity.onBackPressed()
        // With a handler registered, back is passed to the page as onBack({}) and the activity
        // stays open.
        assertEquals("onBack({})", lastScript())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithoutHandlerGoesBackThroughTheHistoryThenCloses() {
        // A link followed in the page adds b.html to the history. The first back therefore returns
        // to pageA, and the second, with nothing left, closes the activity.
        client().shouldOverrideUrlLoading(webView, "http://localhost/b.html")
        activity.onBackPressed()
        assertEquals(pageA, shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun networkChangeReachesThePagesOnNetChangedHandler() {
        register("OnNetChanged", "onNet")
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The broadcast is only delivered once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        // The page receives the current network type from NetworkUtil as netWorkType.
        assertEquals("onNet({\"netWorkType\":${NetworkUtil.getNetworkType(activity)}})", lastScript())
    }

    @Test
    fun promptRunsTheNamedHandlerAndAnswersErrorsWithJson() {
        // Success answers code 1 with an empty msg, and the value is stored under the key with an
        // ejs_ prefix.
        assertEquals("{\"code\":1,\"msg\":\"\"}", prompt(BRIDGE + "setStorage?{\"key\":\"k\",\"value\":\"v\"}"))
        assertEquals("v", ConfigReader.getConfigValue("ejs_k"))
        assertEquals("{\"code\":0,\"msg\":\"unknown handler: nothing\"}", prompt(BRIDGE + "nothing?{}"))
        // Truncated JSON, an unknown handler and text without the bridge prefix all answer code 0
        // rather than throwing into the page.
        assertTrue(prompt(BRIDGE + "setStorage?{\"key\":")!!.startsWith("{\"code\":0,"))
        assertTrue(prompt("plain question")!!.startsWith("{\"code\":0,"))
    }

    @Test
    fun veryLongStringIsPutTogetherFromItsStoredPartsWhichAreThenCleared() {
        // Joined in the order listed, the two stored parts give one registerEvent call for
        // OnClickBack: the first ends in OnClick and the second starts with Back.
        ConfigReader.setConfigValue("ejs_part1", BRIDGE + "registerEvent?{\"key\":\"OnClick")
        ConfigReader.setConfigValue("ejs_part2", "Back\",\"handler\":\"onBack\"}")
        assertEquals("{\"code\":1,\"msg\":\"\"}", prompt(BRIDGE + "veryLongString?{\"storageKey\":[\"part1\",\"part2\"]}"))
        assertTrue(activity.fragment.webloaderControl.eventBridge.hasHandler("OnClickBack"))
        val deadline = System.currentTimeMillis() + 5000
        // The parts are cleared after the call returns, so the test polls for up to 5 s before
        // checking that both are empty.
        while (ConfigReader.getConfigValue("ejs_part2").isNotEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals("", ConfigReader.getConfigValue("ejs_part1") + ConfigReader.getConfigValue("ejs_part2"))
    }

    @Test
    fun alertConfirmAndLocationDialogsAnswerThePageOnceTapped() {
        val alert = JsResult {}
        chrome().onJsAlert(webView, pageA, "hello", alert)
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The alert stays pending until a button is tapped.
        assertFalse(Shadow.extract<ShadowJsResult>(alert).wasCancelled())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alert.result)
        val location = mutableListOf<String>()
        // Each round answers a confirm and then a geolocation prompt with the same button:
        // positive first, negative second.
        val confirms = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { button ->
            val confirm = JsResult {}
            chrome().onJsConfirm(webView, pageA, "sure?", confirm)
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            chrome().onGeolocationPermissionsShowPrompt("http://localhost") { origin, allow, retain -> location += "$origin $allow $retain" }
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            confirm
        }
        assertTrue(confirms[0].result)
        // A negative tap cancels the confirm rather than confirming it with false.
        assertTrue(Shadow.extract<ShadowJsResult>(confirms[1]).wasCancelled())
        // Positive grants location and negative denies it. Retain is false in both cases.
        assertEquals(listOf("http://localhost true false", "http://localhost false false"), location)
    }

    @Test
    fun navigationRecordsHistoryAndDrivesProgressImagesTitleAndHashRoutes() {
        val pageB = "http://localhost/b.html#/list"
        // Returning true means the control loads the URL itself, into the same view.
        assertTrue(client().shouldOverrideUrlLoading(webView, pageB))
        assertEquals(pageB, shadowOf(webView).lastLoadedUrl)
        client().onPageStarted(webView, pageB, null as Bitmap?)
        val progressBar = activity.fragment.progressBar
        assertEquals(View.VISIBLE, progressBar.visibility)
        client().onPageFinished(webView, pageB)
        assertTrue(activity.fragment.webloaderControl.pageLoaded)
        // Once loading finishes, network images are no longer blocked and the progress bar is
        // hidden.
        assertFalse(webView.settings.blockNetworkImage)
        assertEquals(View.GONE, progressBar.visibility)
        chrome().onReceivedTitle(webView, "Page B")
        assertEquals("Page B", activity.fragment.view!!.findViewById<TextView>(R.id.nbTitle)!!.text.toString())
        // A hash route change is reported only through doUpdateVisitedHistory, yet it still lands
        // in historyUrls after pageB.
        client().doUpdateVisitedHistory(webView, "http://localhost/b.html#/detail", false)
        assertEquals(listOf(pageA, pageB, "http://localhost/b.html#/detail"), activity.fragment.webloaderControl.historyUrls)
    }

    @Test
    fun loadAndSslErrorsAreShownAndSslIsNotProceeded() {
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://nohost/")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ERR_NAME_NOT_RESOLVED"))
        var cancelled = false
        // Records cancel, which the control is expected to call instead of proceed for an
        // untrusted certificate.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("localhost", "test", "20260101000000Z", "20270101000000Z")
        client().onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://localhost/"))
        assertTrue(cancelled)
        // The toast names the URL whose certificate failed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("https://localhost/"))
    }

    @Test
    fun aPickedFileReachesThePageAndACancelGivesNull() {
        val picked = mutableListOf<Array<Uri>?>()
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            chrome().onShowFileChooser(webView, ValueCallback<Array<Uri>> { picked += it }, null)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, result, Intent().setData(Uri.parse("content://files/1")))
        }
        assertEquals(listOf(Uri.parse("content://files/1")), picked[0]!!.toList())
        // A cancelled pick still calls back, with null rather than an empty array.
        assertNull(picked[1])
    }

    @Test
    fun fullScreenVideoCoversThePageAndHidesTheNavBarUntilItCloses() {
        val video = View(activity)
        var hidden = false
        chrome().onShowCustomView(video) { hidden = true }
        val pageControl = activity.fragment.pageControl
        // The video sits in a container added to the page's root view, covering the page.
        assertSame(pageControl.rootView, (video.parent as View).parent)
        assertEquals(View.GONE, pageControl.nbBar.view.visibility)
        // Full-screen video switches to landscape. Closing it restores portrait and the nav bar,
        // and calls the custom view callback.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chrome().onHideCustomView()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, pageControl.nbBar.view.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun extensionsNamedInServiceFilesTakePart() {
        val dir = Files.createTempDirectory("services").toFile()
        for (service in listOf(WebViewExtension::class.java, WebClientExtension::class.java, WebChromeExtension::class.java)) {
            // Each service file names RecordingExtension, so one class serves as all three
            // extension kinds.
            File(dir, "META-INF/services/" + service.name).apply { parentFile.mkdirs() }.writeText(RecordingExtension::class.java.name)
        }
        val thread = Thread.currentThread()
        val appLoader = thread.contextClassLoader
        // Clients and views created while this loader is the context loader are expected to find
        // the service files in dir.
        thread.contextClassLoader = URLClassLoader(arrayOf(dir.toURI().toURL()), appLoader)
        try {
            val control = activity.fragment.webloaderControl
            val view = EJSWebView(activity)
            assertTrue(EJSWebViewClient(control).shouldOverrideUrlLoading(view, "ext://open"))
            EJSWebChromeClient(control).onProgressChanged(view, 50)
            // attach comes first, from the new EJSWebView, followed by the overridden URL and then
            // the progress value.
            assertEquals(listOf("attach", "ext://open", "50"), RecordingExtension.calls)
            // The control's history still holds only pageA, because the extension took the URL.
            assertEquals(listOf(pageA), control.historyUrls)
        } finally {
            // The loader is restored even on failure, so later tests use the normal loader.
            thread.contextClassLoader = appLoader
        }
    }

    class RecordingExtension : WebViewExtension, WebClientExtension, WebChromeExtension {
        override fun isEnabled() = true
        override fun attach(webView: WebView) { calls += "attach" }
        override fun canHandleUrl(url: String) = url.startsWith("ext://")
        override fun shouldOverrideUrl(view: WebView, url: String): Boolean { calls += url; return true }
        override fun shouldOverrideUrl(view: WebView, request: WebResourceRequest) = true
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}
        override fun onPageFinished(view: WebView, url: String) {}
        override fun canHandleHttpError(request: WebResourceRequest, errorResponse: WebResourceResponse) = false
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {}
        override fun canHandleSslError(view: WebView, handler: SslErrorHandler, error: SslError) = false
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {}
        override fun onProgressChanged(view: WebView, newProgress: Int) { calls += newProgress.toString() }

        companion object {
            /**
             * A companion list, so calls from any instance the loaders create are visible to the
             * test.
             */
            val calls = mutableListOf<String>()
        }
    }

    companion object {
        /** The scheme that EJSWebChromeClient reads veryLongString calls under. */
        const val BRIDGE = "EpointJSBridge://"
    }
}
