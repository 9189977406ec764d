/*
 * Creates Retrofit service proxies for a base URL, each backed by a newly built OkHttp client, and
 * can also build a mock client that answers locally. Each getApi and getApiWithToken call asks
 * OkHttpBuilderManager's current factory for a builder. getApi passes isAddToken true and
 * getApiWithToken passes false, and both hand the built client to createApi, which adds the Gson
 * converter and the RxJava2 call adapter. The shorter overloads read the security settings from
 * CommonInfo. Nothing is cached, so every call builds a new client and a new Retrofit instance.
 */
package com.quaralia.core.net.api

import android.text.TextUtils
import com.quaralia.core.net.NetConstants
import com.quaralia.core.util.common.CommonInfo
import com.quaralia.core.util.security.SecurityParam
import com.quaralia.core.rxjava.gson.GsonFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

open class NoCacheApiBuilder : IApiBuilder {
    override fun <T : Any?> getApi(baseUrl: String, c: Class<*>): T? {
        return getApi(baseUrl, c, CommonInfo.getInstance().getSecurityParam())
    }

    override fun <T : Any?> getApi(
        baseUrl: String,
        c: Class<*>,
        securityParam: SecurityParam?
    ): T? {
        val okHttpClient: OkHttpClient = buildClient(securityParam)
        return createApi(baseUrl, c, okHttpClient)
    }

    override fun <T : Any?> getApiWithToken(baseUrl: String, c: Class<*>): T? {
        return getApiWithToken(baseUrl, c, CommonInfo.getInstance().getSecurityParam())
    }

    override fun <T : Any?> getApiWithToken(
        baseUrl: String,
        c: Class<*>,
        securityParam: SecurityParam?
    ): T? {
        val builder: OkHttpClient.Builder = getBaseBuilder(securityParam)
        val okHttpClient = builder.build()
        return createApi(baseUrl, c, okHttpClient)
    }

    /**
     * Returns null instead of throwing when baseUrl is empty, when the client is null, or when
     * Retrofit setup fails; for example, Retrofit rejects a base URL whose path does not end in a
     * slash. The cast to T is unchecked, so callers must pass the interface class that matches T.
     */
    fun <T> createApi(baseUrl: String, c: Class<*>, okHttpClient: OkHttpClient?): T? {
        try {
            if (TextUtils.isEmpty(baseUrl) || okHttpClient == null) {
                return null
            }
            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
            return retrofit.create(c) as T
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun buildClient(securityParam: SecurityParam?): OkHttpClient {
        return OkHttpBuilderManager.getOkHttpBuilder().getBaseBuilder(securityParam, true).build()
    }

    private fun getBaseBuilder(securityParam: SecurityParam?): OkHttpClient.Builder {
        return OkHttpBuilderManager.getOkHttpBuilder().getBaseBuilder(securityParam, false)
    }

    /**
     * The mock client still runs the factory's interceptors, with a default SecurityParam and no
     * token. The mock interceptor is added last and returns json after sleep milliseconds without
     * reaching the network.
     */
    open fun createMockClient(json: String, sleep: Long): OkHttpClient? {
        val interceptor = MockInterceptor(sleep, json)
        val builder: OkHttpClient.Builder = getBaseBuilder(SecurityParam())
        builder.addInterceptor(interceptor)
        return builder.build()
    }

    private class MockInterceptor(private val sleep: Long, private val json: String) :
        Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            try {
                Thread.sleep(sleep)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            val body: ResponseBody = ResponseBody.create(
                NetConstants.MEDIA_TYPE,
                json.toByteArray(charset("UTF-8"))
            )
            return Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_0)
                .code(200)
                .message(json)
                .body(body)
                .addHeader("content-type", "application/json")
                .build()
        }
    }
}
