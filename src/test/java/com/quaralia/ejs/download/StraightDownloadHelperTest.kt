/*
 * Checks StraightDownloadHelper.straightDownload against a MockWebServer. The tests cover its
 * progress stream, the file it writes, and the errors it gives for bad arguments, for a body
 * without length and for a broken body. Each test subscribes and waits for the stream to end. The
 * @After step stops the server and resets any RxJava error handler a test installed.
 */
package com.quaralia.ejs.download

import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.IOException
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StraightDownloadHelperTest {
    private val server = MockWebServer()
    /**
     * This path ends with a separator, unlike plainDir in the third test, so both forms of the
     * directory argument are covered.
     */
    private val dir = Files.createTempDirectory("download").toFile().path + File.separator

    @After
    fun stop() {
        server.shutdown()
        RxJavaPlugins.reset()
    }

    @Test
    fun downloadReportsProgressAndWritesTheFile() {
        val content = "x".repeat(20000)
        server.enqueue(MockResponse().setBody(content))
        // Collects every emitted downloadedBytes value. The 20000 bytes are expected to arrive in
        // more than one step and to end at exactly 20000.
        val progress = StraightDownloadHelper.straightDownload(server.url("/files/a.txt").toString(), dir, "a.txt")
            .map { it.downloadedBytes }.toList().blockingGet()
        assertTrue(progress.size > 1)
        assertEquals(20000L, progress.last())
        assertEquals(content, File(dir, "a.txt").readText())
    }

    @Test
    fun emptyArgumentsAndANameOutsideDirEndInErrors() {
        server.enqueue(MockResponse().setBody("escaped"))
        val url = server.url("/files/a.txt").toString()
        val cases = listOf(
            listOf("", dir, "a.txt", "empty url"),
            listOf(url, "", "a.txt", "empty dir"),
            listOf(url, dir, "", "empty fileName"),
            listOf(url, dir, "../a.txt", "invalid fileName"))
        for ((u, d, f, error) in cases) {
            // Each case must end in an error with exactly the given message and emit no progress
            // first.
            StraightDownloadHelper.straightDownload(u, d, f).test().await().assertNoValues().assertErrorMessage(error)
        }
        // The queued body would have been written here if the ../ name had been accepted, so its
        // absence shows that nothing left dir.
        assertEquals(false, File(dir, "../a.txt").exists())
    }

    @Test
    fun aBodyWithoutLengthCompletesAtTheWrittenPathAndABrokenBodyEndsInOneError() {
        val undelivered = mutableListOf<Throwable>()
        // Errors that reach no subscriber land here. The broken download must report its failure
        // only through its own stream.
        RxJavaPlugins.setErrorHandler { undelivered += it }
        val plainDir = Files.createTempDirectory("download").toFile().path
        // Chunked transfer sends the 20000 bytes in 1024-byte chunks with no Content-Length
        // header.
        server.enqueue(MockResponse().setChunkedBody("y".repeat(20000), 1024))
        val done = StraightDownloadHelper.straightDownload(server.url("/b.txt").toString(), plainDir, "b.txt").test().await()
        done.assertComplete()
        assertEquals(File(plainDir, "b.txt").path, done.values().last().filePath)
        assertEquals(20000L, File(plainDir, "b.txt").length())

        server.enqueue(MockResponse().setBody("z".repeat(20000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        StraightDownloadHelper.straightDownload(server.url("/c.txt").toString(), plainDir, "c.txt").test().await()
            .assertError(IOException::class.java)
        assertEquals(listOf<Throwable>(), undelivered)
        // A download cut off mid-body must not leave a partial c.txt behind.
        assertFalse(File(plainDir, "c.txt").exists())
    }
}
