/*
 * Opens a page end to end under Robolectric and prints what it shows. openPage starts the activity
 * through EJSWebLoader.go. The test reads the URL the web view was told to load and fetches that
 * HTML itself over OkHttp. It then replays onPageStarted, onReceivedTitle and onPageFinished on
 * the view's own clients, in the order a real load would call them.
 */
package com.quaralia.ejs

import android.graphics.Bitmap
import android.widget.TextView
import com.quaralia.ejs.view.openPage
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, with Robolectric as the Android host:
 *   mvn -q test -Dtest=StartExample -Durl=http://host/page.html
 * An app's activity opens the URL with EJSWebLoader.go(context, url). Robolectric's WebView draws
 * nothing, so this example plays the page's part: it fetches the HTML and reports page start, title
 * and finish through the web view's own clients. Without -Durl a MockWebServer serves a sample page.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun open() {
        val server = MockWebServer()
        // A -Durl system property wins. Otherwise the server queues one sample response and its
        // URL is used, so the server answers nothing when a real URL is given.
        val url = System.getProperty("url") ?: server.apply {
            enqueue(MockResponse().setBody("<html><head><title>Sample page</title></head><body>Hello</body></html>"))
        }.url("/index.html").toString()

        val loader = openPage(url)
        val webView = loader.fragment.ejsWebView
        // This is the URL that EJSWebLoader.go handed to the web view, so the fetch below follows
        // the same address the activity chose.
        val loaded = shadowOf(webView).lastLoadedUrl

        val html = OkHttpClient().newCall(Request.Builder().url(loaded).build()).execute().body()!!.string()
        shadowOf(webView).webViewClient.onPageStarted(webView, loaded, null as Bitmap?)
        // The non-greedy, case-insensitive match takes only the first title. A page without one
        // gives an empty title, which is still passed on.
        val title = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1) ?: ""
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, title)
        shadowOf(webView).webViewClient.onPageFinished(webView, loaded)

        println("loaded: $loaded")
        println("title:  " + loader.fragment.view!!.findViewById<TextView>(R.id.nbTitle)!!.text)
        server.shutdown()
    }
}
