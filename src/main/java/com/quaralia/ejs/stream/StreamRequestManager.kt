/*
 * Keeps failed fetch requests in a persisted queue while offline and replays them one at a time.
 * judgeAddOffline queues a request after a network error and starts OfflineWorkTask on taskWorker
 * unless working is set. The task calls handleOfflineFetch, which reloads the queue from
 * ConfigReader and sends its head through okhttpRequest. The shared blocking flag allows only one
 * request in flight: it is set before sending and cleared by OfflineFetchCallback. The callback
 * removes the request on any response or non-network failure, and otherwise waits offlineInterval
 * seconds so the same head is retried. Every add or remove rewrites the whole queue as JSON under
 * KEY_OFFLINE_FETCHS.
 */
package com.quaralia.ejs.stream

import com.quaralia.core.config.ConfigReader
import com.quaralia.core.net.OkHttpUtil
import com.quaralia.core.net.SslConfig
import com.quaralia.core.rxjava.exception.ApiException
import com.quaralia.core.util.common.LogUtil
import com.quaralia.core.util.common.ParseUtil
import com.quaralia.core.util.task.FrmAsynTask
import com.quaralia.core.net.SimpleCallBack
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.Queue
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object StreamRequestManager {
    /**
     * 信息缓存key
     */
    const val KEY_OFFLINE_FETCHS = "ejs_offline_fetchs"
    /**
     * Config key holding the smallest interval passed to saveOfflineInterval.
     */
    const val KEY_FETCH_OFFLINE_INTERVAL = "ejs_fetch_offlineInterval"
    /**
     * Set by OfflineWorkTask while handleOfflineFetch runs; judgeAddOffline checks it so no second
     * drain is started.
     */
    @Volatile
    var working = false
    /**
     * True while a replayed request is in flight; handleOfflineFetch sends the next head only when
     * it is false, and the callbacks clear it.
     */
    @Volatile
    var blocking = true
    val taskWorker = FrmAsynTask()

    /**
     * Seconds OfflineFetchCallback sleeps after a network failure before the head may be retried;
     * starts at 300.
     */
    @Volatile
    var offlineInterval = 5 * 60//离线同步接口通讯间隔(秒)
    //离线请求队列
    var offlineFetchQueue: Queue<JSONObject>? = ArrayBlockingQueue<JSONObject>(5)
    var gson: Gson = Gson()
    /**
     * The pool keeps at most 5 idle connections alive for 1 second, and the TLS setup comes from
     * SslConfig.
     */
    @JvmStatic
    var client = OkHttpClient()
            .newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 1, TimeUnit.SECONDS))
            .sslSocketFactory(SslConfig.getSslSocketFactory(), SslConfig.getTrustManager())
            .hostnameVerifier(SslConfig.getHostnameVerifier())
            .build()

    /**
     * 缓存fetch请求(仅离线专用)
     * @param params 请求参数
     */
    fun addOfflineFetch(params: JSONObject): Boolean {
        // offer rather than add, so a full queue yields false instead of throwing; the queue is
        // persisted either way.
        val added = offlineFetchQueue?.offer(params) == true
        ConfigReader.setConfigValue(KEY_OFFLINE_FETCHS, gson.toJson(offlineFetchQueue))
        return added
    }

    /**
     * 移除缓存fetch请求(仅离线专用)
     * @param fetch
     */
    fun removeOfflineFetch(fetch: JSONObject?) {
        offlineFetchQueue?.remove(fetch)
        ConfigReader.setConfigValue(KEY_OFFLINE_FETCHS, gson.toJson(offlineFetchQueue))
    }

    /**
     * contains relies on JSONObject equality, which org.json does not override, so only the same
     * instance counts as present.
     */
    fun containsOfflineFetch(fetch: JSONObject?): Boolean {
        return offlineFetchQueue?.contains(fetch) == true
    }

    fun peekOfflineFetch(): JSONObject? = offlineFetchQueue?.peek()

    fun offlineFetchNotEmpty() = offlineFetchQueue?.isEmpty() == false

    /**
     * 保存离线同步周期
     * 离线缓存接口间隔，保存到配置
     * 如果本次间隔不大于之前的，则用本次间隔，反之用之前的间隔
     * @param interval
     */
    @JvmStatic
    fun saveOfflineInterval(interval: Int) {
        // The stored interval, with 5 * 60 given as the default. The smaller value wins: stored
        // 300 with 60 saves and uses 60, while 600 leaves 300 in use.
        val configInterval = ParseUtil.parseInt(ConfigReader.getConfigValue(KEY_FETCH_OFFLINE_INTERVAL), 5 * 60)
        if (configInterval >= interval) {
            ConfigReader.setConfigValue(KEY_FETCH_OFFLINE_INTERVAL, interval.toString())
            offlineInterval = interval
        } else {
            offlineInterval = configInterval
        }
    }

    /**
     * 判断请求返回的状态码，决定是否加入到离线同步缓存中去
     *
     * @param code
     * @param offlineMode
     * @param param
     */
    @JvmStatic
    fun judgeAddOffline(code: Int, offlineMode: Boolean, param: JSONObject): Boolean {
        // Only network errors in offline mode are queued, and a request already present is not
        // queued twice.
        if (code == ApiException.NETWORK_ERROR && offlineMode && !containsOfflineFetch(param)) {
            try {
                // Refreshes Authorization inside an existing headers object; a request without one
                // gets nothing here, though okhttpRequest still sets it on sending.
                param.run {
                    val headers = optJSONObject("headers")
                            ?: return@run
                    headers.put("Authorization", OkHttpUtil.getAuthorization())
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val added = addOfflineFetch(param)
            // A running drain picks up the new entry, because it adds to the same in-memory queue
            // the loop keeps checking.
            if (!working) {
                doOfflineFetchWork()
            }
            return added
        }
        return false
    }

    @JvmStatic
    fun doOfflineFetchWork() {
        taskWorker.start(OfflineWorkTask, null)
    }

    /**
     * 处理离线缓存通讯接口
     */
    fun handleOfflineFetch() {
        blocking = false
        try {
            val token = OfflineQueueToken()
            // The persisted JSON replaces the in-memory queue, so entries saved before a restart
            // are replayed too.
            offlineFetchQueue = gson.fromJson(ConfigReader.getConfigValue(KEY_OFFLINE_FETCHS), token.type)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing or unreadable saved queue leaves null, which is replaced by an empty queue of
        // capacity 5.
        if (offlineFetchQueue == null) offlineFetchQueue = ArrayBlockingQueue(5)
        while (offlineFetchNotEmpty()) {
            // While a request is in flight, the loop keeps cycling without sending until a
            // callback clears blocking.
            if (!blocking) {
                blocking = true
                // peek, not poll: the head stays queued until a callback removes it, so a network
                // failure retries the same request.
                val offlineFetch = peekOfflineFetch()
                try {
                    val url = offlineFetch!!.optString("url")
                    val method = offlineFetch.optString("method")
                    val headers = offlineFetch.optJSONObject("headers")
                    val body = offlineFetch.optString("body")
                    val builder = Request.Builder().url(url)
                    // Any method other than GET goes out as POST, with the URL-decoded body and
                    // the Content-Type from headers or the form default.
                    if (method == "GET") {
                        builder.get()
                    } else {
                        builder.post(RequestBody.create(getMediaType(headers, OkHttpUtil.CONTENT_TYPE_FORM), URLDecoder.decode(body)))
                    }
                    okhttpRequest(headers, builder, OfflineFetchCallback(this, offlineFetch))
                } catch (e: IllegalArgumentException) {
                    // url、body或header无效时无法发送，直接移除该请求
                    removeOfflineFetch(offlineFetch)
                    blocking = false
                }
            }
        }
    }

    /**
     * 获取headers 中的ContentType
     * @param headers
     * @param defaultMediaType 默认MediaType
     * @return MediaType
     */
    @JvmStatic
    fun getMediaType(headers: JSONObject?, defaultMediaType: MediaType): MediaType {
        // optString gives an empty string for a missing Content-Type, which MediaType.parse
        // rejects, so the default is used.
        return if (headers == null) {
            defaultMediaType
        } else MediaType.parse(headers.optString("Content-Type")) ?: defaultMediaType
    }

    /**
     * fetch 请求核心处理
     */
    @JvmStatic
    fun okhttpRequest(headers: JSONObject?, builder: Request.Builder, callback: SimpleCallBack<Map<String, Any?>>?) {
        val headersBuilder = Headers.Builder()
        // Authorization is set first and set replaces by name, so an Authorization entry in
        // headers overrides it.
        headersBuilder.set("Authorization", OkHttpUtil.getAuthorization())
        if (headers != null) {
            val keys = headers.keys()
            while (keys.hasNext()) {
                val headerKey = keys.next()
                headersBuilder.set(headerKey, headers.optString(headerKey))
            }
        }
        builder.headers(headersBuilder.build())
        val request = builder.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // ApiException maps the IOException to a code; OfflineFetchCallback retries only
                // when it is NETWORK_ERROR.
                val apiException = ApiException.handleException(e)
                callback?.onFailure(apiException.code, e.toString(), null)
                if (!call.isCanceled) {
                    call.cancel()
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                val resultMap = HashMap<String, Any?>()
                // With a null body all three entries are empty strings; otherwise statusCode is
                // the HTTP code. Any HTTP status, errors included, reaches onResponse.
                resultMap["data"] = if (body == null) "" else body.string()
                resultMap["statusCode"] = if (body == null) "" else response.code()
                resultMap["header"] = if (body == null) "" else response.headers()
                callback?.onResponse(resultMap)
            }
        })
    }

    class OfflineFetchCallback(private val manager: StreamRequestManager, private val offlineFetch: JSONObject) : SimpleCallBack<Map<String, Any?>> {

        override fun onResponse(result: Map<String, Any?>?) {
            LogUtil.e("count: " + manager.offlineFetchQueue?.size)
            LogUtil.e(result.toString())
            // Any HTTP response, whatever its status, counts as delivered and drops the request.
            manager.removeOfflineFetch(offlineFetch)
            manager.blocking = false
        }

        override fun onFailure(code: Int, msg: String?, jsonObject: JsonObject?) {
            // 1001 时等待离线同步间隔后重试，其余错误直接移除该请求
            if (code == ApiException.NETWORK_ERROR) {
                try {
                    // Runs on the OkHttp callback thread with blocking still true; with
                    // offlineInterval 300 the loop is held back for 300000 ms.
                    Thread.sleep((manager.offlineInterval * 1000).toLong())
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            } else {
                manager.removeOfflineFetch(offlineFetch)
            }
            manager.blocking = false
        }
    }
}
