package com.quaralia.ejs.download

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StraightDownloadHelperTest {
    private val server = MockWebServer()
    private val dir = Files.createTempDirectory("download").toFile().path + File.separator

    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadReportsProgressAndWritesTheFile() {
        val content = "x".repeat(20000)
        server.enqueue(MockResponse().setBody(content))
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
            StraightDownloadHelper.straightDownload(u, d, f).test().await().assertNoValues().assertErrorMessage(error)
        }
        assertEquals(false, File(dir, "../a.txt").exists())
    }
}
