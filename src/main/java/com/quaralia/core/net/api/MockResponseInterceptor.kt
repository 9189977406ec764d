/*
 * Never calls chain.proceed, so no request reaches the network. It sleeps for sleep milliseconds,
 * then answers every request with HTTP 200, using the fixed json as both the body and the status
 * message.
 */
package com.quaralia.core.net.api

import com.quaralia.core.net.NetConstants
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * 模拟OkHttpClient请求数据的拦截器,模拟直接返回预定义的json数据
 * 不会进行真实的网络访问.
 * 返回前先休眠指定时间,模拟网络延迟
 */
class MockResponseInterceptor(private val sleep: Long, private val json: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        try {
            // This blocks the OkHttp calling thread. An interrupt is only printed, and the canned
            // response is still returned.
            Thread.sleep(sleep)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_0)
                .code(200)
                .message(json)
                .body(ResponseBody.create(NetConstants.MEDIA_TYPE_JSON, json.toByteArray()))
                .addHeader("content-type", "application/json")
                .build()
    }
}
