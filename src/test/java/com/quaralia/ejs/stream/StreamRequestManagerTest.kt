/*
 * Exercises StreamRequestManager's offline queue and its helpers. judgeAddOffline decides from a
 * code and an offline flag whether a request is queued. When it queues, it adds the stored access
 * token as a Bearer header and persists the queue through ConfigReader. A background worker then
 * replays each entry and drops it. waitForTheWorker polls the manager's working flag and queue,
 * because replay happens off the test thread.
 */
package com.quaralia.ejs.stream

import com.quaralia.core.config.ConfigReader
import com.quaralia.core.net.NetConstants
import com.quaralia.core.net.OkHttpUtil
import okhttp3.MediaType
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StreamRequestManagerTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun anOfflineRequestIsQueuedPersistedReplayedAndDropped() {
        ConfigReader.setConfigValue(NetConstants.KEY_ACCESS_TOKEN, "t0ken")
        server.enqueue(MockResponse().setBody("{}"))
        // The body is URL-encoded: the server is expected to receive a%3D1 decoded as a=1.
        val param = JSONObject().put("url", server.url("/sync").toString()).put("method", "POST")
            .put("headers", JSONObject()).put("body", "a%3D1")
        // Code 1001 with the offline flag set is the case that queues. The header is written into
        // the param object itself.
        assertTrue(StreamRequestManager.judgeAddOffline(1001, true, param))
        assertEquals("Bearer t0ken", param.getJSONObject("headers").getString("Authorization"))

        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/sync", request.path)
        assertEquals("a=1", request.body.readUtf8())
        assertEquals("Bearer t0ken", request.getHeader("Authorization"))
        waitForTheWorker()
        assertFalse(StreamRequestManager.offlineFetchNotEmpty())
        // After replay the persisted queue is an empty JSON array, not a missing value.
        assertEquals("[]", ConfigReader.getConfigValue(StreamRequestManager.KEY_OFFLINE_FETCHS))
    }

    @Test
    fun aQueuedRequestThatCannotBeBuiltIsDroppedAndTheWorkerEnds() {
        // An unparseable URL must not stall the worker: the entry is dropped and working returns
        // to false.
        assertTrue(StreamRequestManager.judgeAddOffline(1001, true, JSONObject().put("url", "not a url").put("method", "GET")))
        waitForTheWorker()
        assertFalse(StreamRequestManager.working)
        assertFalse(StreamRequestManager.offlineFetchNotEmpty())
    }

    private fun waitForTheWorker() {
        // Gives up after 10 seconds, checking every 20 ms, so a stuck worker fails the assertions
        // instead of hanging the test.
        val deadline = System.currentTimeMillis() + 10000
        while ((StreamRequestManager.working || StreamRequestManager.offlineFetchNotEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
    }

    @Test
    fun otherCodesOrOnlineModeQueueNothing() {
        val param = JSONObject().put("url", "http://localhost/none")
        assertFalse(StreamRequestManager.judgeAddOffline(500, true, param))
        assertFalse(StreamRequestManager.judgeAddOffline(1001, false, param))
        assertFalse(StreamRequestManager.containsOfflineFetch(param))
        // An empty value means nothing was ever written under the queue key.
        assertEquals("", ConfigReader.getConfigValue(StreamRequestManager.KEY_OFFLINE_FETCHS))
    }

    @Test
    fun theSmallerOfflineIntervalIsKept() {
        StreamRequestManager.saveOfflineInterval(100)
        // 200 is larger than the stored 100, so both the field and the persisted value stay at
        // 100.
        StreamRequestManager.saveOfflineInterval(200)
        assertEquals(100, StreamRequestManager.offlineInterval)
        assertEquals("100", ConfigReader.getConfigValue(StreamRequestManager.KEY_FETCH_OFFLINE_INTERVAL))
    }

    @Test
    fun theMediaTypeComesFromTheHeadersOrTheDefault() {
        val form = OkHttpUtil.CONTENT_TYPE_FORM
        // A null or empty header object falls back to the given default, while a Content-Type
        // header overrides it.
        assertEquals(form, StreamRequestManager.getMediaType(null, form))
        assertEquals(form, StreamRequestManager.getMediaType(JSONObject(), form))
        assertEquals(MediaType.get("application/json"),
            StreamRequestManager.getMediaType(JSONObject().put("Content-Type", "application/json"), form))
    }
}
