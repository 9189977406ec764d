/*
 * Robolectric tests for the two API builders against a local MockWebServer. Each test stores a
 * known access token, builds the Api, sends calls and inspects what the server received: headers,
 * form fields and, for encrypted fields, the decrypted text. Together they fix which requests
 * carry Authorization or clientid, and that only the params form field is encrypted, with the key
 * the path selects. They also check that an empty base URL yields no API, that mock clients never
 * touch the network, and the timing of cache-status logging.
 */
package com.quaralia.core.net.api

import android.util.Base64
import com.google.gson.JsonObject
import com.quaralia.core.config.ConfigReader
import com.quaralia.core.net.NetConstants
import com.quaralia.core.util.security.SecurityParam
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@RunWith(RobolectricTestRunner::class)
class ApiBuilderTest {
    /**
     * Covers a form call with params plus another field, the getappparams path, the token path and
     * a body that is not a form.
     */
    interface Api {
        @FormUrlEncoded
        @POST("data/list")
        fun list(@Field("params") params: String, @Field("other") other: String): Call<JsonObject>

        @FormUrlEncoded
        @POST("app/getappparams")
        fun appParams(@Field("params") params: String): Call<JsonObject>

        @FormUrlEncoded
        @POST("oauth2/token")
        fun token(@Field("grant_type") grantType: String): Call<JsonObject>

        @POST("data/raw")
        fun raw(@Body body: RequestBody): Call<JsonObject>
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own server, started and stopped
     * around it.
     */
    private val server = MockWebServer()
    /**
     * Encryption is on, with different secret and app keys so the tests can tell which key was
     * used.
     */
    private val param = SecurityParam(true, "secret-key", "app-key")

    @Before
    fun start() {
        // Stored before each test so the expected value is always "Bearer t0ken".
        ConfigReader.setConfigValue(NetConstants.KEY_ACCESS_TOKEN, "t0ken")
        server.start()
    }

    @After
    fun stop() {
        server.shutdown()
        // Removes the scheduler overrides the logging test installs, so other tests run on real
        // schedulers.
        RxJavaPlugins.reset()
    }

    private fun baseUrl() = server.url("/").toString()

    /** Sends the call, checks that the server's JSON comes back, and returns what the server saw. */
    private fun send(call: Call<JsonObject>): RecordedRequest {
        // Each send uses one queued response and takes one recorded request, so it must be called
        // once per request.
        server.enqueue(MockResponse().setBody("{\"ok\":true}"))
        assertEquals(true, call.execute().body()!!.get("ok").asBoolean)
        return server.takeRequest()
    }

    /**
     * Splits a URL-encoded body into ordered name/value pairs and decodes only the values:
     * params=%7B%7D&other=a+b gives (params, {}) and (other, a b).
     */
    private fun form(request: RecordedRequest): List<Pair<String, String>> =
        request.body.readUtf8().split("&").map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun decrypt(value: String, key: String): String {
        // Mirrors ParamEncryptor: the first 16 bytes are the IV, the rest is ciphertext, and the
        // key is the SHA-256 of the key text.
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(bytes, 0, 16))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16))
    }

    @Test
    fun getApiSendsAuthorizationAndEncryptsOnlyTheParamsField() {
        // getApi on the caching builder must add a Bearer Authorization header and no clientid.
        val api = CachedApiBuilder().getApi<Api>(baseUrl(), Api::class.java, param)!!
        val request = send(api.list("{\"page\":1}", "a b"))
        assertEquals("Bearer t0ken", request.getHeader("Authorization"))
        assertNull(request.getHeader("clientid"))
        val fields = form(request)
        assertEquals(listOf("params", "other"), fields.map { it.first })
        // Field names and order are kept; only params changes, and it decrypts with the secret
        // key.
        assertNotEquals("{\"page\":1}", fields[0].second)
        assertEquals("{\"page\":1}", decrypt(fields[0].second, "secret-key"))
        assertEquals("a b", fields[1].second)

        // A body that is not a form passes through unchanged, even when it looks like a params
        // field.
        val raw = send(api.raw(RequestBody.create(MediaType.get("text/plain"), "params=plain")))
        assertEquals("params=plain", raw.body.readUtf8())
    }

    @Test
    fun getApiWithTokenSendsClientIdExceptToGetappparamsWhichUsesTheAppKey() {
        // getApiWithToken sends clientid instead of Authorization, except for getappparams, which
        // gets neither header and is encrypted with the app key.
        val api = NoCacheApiBuilder().getApiWithToken<Api>(baseUrl(), Api::class.java, param)!!
        val list = send(api.list("{}", ""))
        assertEquals("ejs-client", list.getHeader("clientid"))
        assertNull(list.getHeader("Authorization"))
        val appParams = send(api.appParams("{\"app\":1}"))
        assertNull(appParams.getHeader("clientid"))
        assertEquals("{\"app\":1}", decrypt(form(appParams)[0].second, "app-key"))
    }

    @Test
    fun tokenRequestsCarryClientIdAndNoAuthorization() {
        // The token path gets clientid even through getApi, and its form is sent unencrypted and
        // unchanged.
        val api = NoCacheApiBuilder().getApi<Api>(baseUrl(), Api::class.java)!!
        val request = send(api.token("password"))
        assertEquals("ejs-client", request.getHeader("clientid"))
        assertNull(request.getHeader("Authorization"))
        assertEquals(listOf("grant_type" to "password"), form(request))
    }

    @Test
    fun anEmptyBaseUrlGivesNoApiAndANullParamAnUnencryptedOne() {
        // An empty base URL gives null from both builders rather than throwing.
        assertNull(CachedApiBuilder().getApi<Api>("", Api::class.java))
        assertNull(NoCacheApiBuilder().getApiWithToken<Api>("", Api::class.java))
        // A null SecurityParam still adds Authorization but leaves params as plain text.
        val request = send(CachedApiBuilder().getApi<Api>(baseUrl(), Api::class.java, null)!!.list("{}", ""))
        assertEquals("Bearer t0ken", request.getHeader("Authorization"))
        assertEquals("{}", form(request)[0].second)
    }

    @Test
    fun mockClientsAnswerWithTheirJsonAndSendNothing() {
        val request = Request.Builder().url(baseUrl()).build()
        // Both mock clients return the given JSON for any request.
        for (client in listOf(CachedApiBuilder().createMockClient("{\"a\":1}", 10), NoCacheApiBuilder().createMockClient("{\"a\":1}", 10))) {
            assertEquals("{\"a\":1}", client!!.newCall(request).execute().body()!!.string())
        }
        // Nothing reached the real server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun logCacheStatusLogsOneClientPerParamKeyAfterTwoSecondsThenEveryFive() {
        val time = TestScheduler()
        // Computation timers run on a test clock and IO work runs inline, so the log timing can be
        // stepped exactly.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val builder = CachedApiBuilder()
        builder.getApi<Api>(baseUrl(), Api::class.java, SecurityParam(true, "k"))
        builder.getApi<Api>(baseUrl(), Api::class.java, SecurityParam(true, "k"))
        // Two equal params share one client and a different secret adds a second, so the logged
        // count is 2.
        builder.getApi<Api>(baseUrl(), Api::class.java, SecurityParam(true, "other"))
        builder.logCacheStatus()
        val counts = { ShadowLog.getLogs().count { it.msg == "okhttpclient 数量 : 2" } }
        // Nothing is logged at 1999 ms; the first log comes at exactly 2000 ms.
        time.advanceTimeBy(1999, TimeUnit.MILLISECONDS)
        assertEquals(0, counts())
        time.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(1, counts())
        // After a further 5 seconds exactly one more log appears.
        time.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(2, counts())
    }
}
