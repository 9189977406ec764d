/*
 * Hands out Retrofit API proxies while reusing OkHttpClient and Retrofit instances cached in two
 * concurrent maps. A call first turns isAddToken and the SecurityParam into a client key, and
 * builds and caches that client on first use. getCachedApi then joins baseUrl and the client key
 * into a Retrofit key, builds that Retrofit lazily in getRetrofitKey, and creates the proxy from
 * it. The client must be cached before the Retrofit lookup, or getCachedApi returns null.
 */
package com.quaralia.core.net.api

import android.text.TextUtils
import com.quaralia.core.rxjava.gson.GsonFactory
import com.quaralia.core.util.common.CommonInfo
import com.quaralia.core.util.common.LogUtil
import com.quaralia.core.util.security.SecurityParam
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * api构造器.
 * 可避免反复创建OkHttpClient和Retrofit实例.
 * 如果想要创建多个不同配置的OkHttpClient或Retrofit实例,必须使用不同的SecurityParam实例
 */
open class CachedApiBuilder : IApiBuilder {
    /** 缓存已经创建的OkHttpClient实例, key-->isAddToken + "_" + [SecurityParam]的toString */
    private val clientMap = ConcurrentHashMap<String, OkHttpClient>()
    /** 缓存已经创建的Retrofit实例, key-->url + "_" + OkHttpClient的key */
    private val retrofitMap = ConcurrentHashMap<String, Retrofit>()

    /**
     * 通过baseUrl,使用默认的[SecurityParam]创建对应api接口实例
     * @param baseUrl  Api所对应服务的主地址
     * @param c  api接口对应的Class文件
     * @return 创建好的api接口实例
     */
    override fun <T> getApi(baseUrl: String, c: Class<*>): T? = getApi(baseUrl, c, CommonInfo.getInstance().getSecurityParam())

    /**
     * 通过baseUrl/[SecurityParam],创建对应api接口实例
     * @param baseUrl  Api所对应服务的主地址
     * @param c  api接口对应的Class文件
     * @param securityParam 网络安全相关参数的封装类, 如果没有可传null
     * @return 创建好的api接口实例
     */
    override fun <T> getApi(baseUrl: String, c: Class<*>, securityParam: SecurityParam?): T? {
        // A null securityParam gets a client of its own that encrypts nothing.
        return getCachedApi(baseUrl, c, getOkHttpClientKeyWithToken(securityParam))
    }

    /**
     * 通过baseUrl,使用默认的[SecurityParam]创建对应api接口实例
     * @param baseUrl  Api所对应服务的主地址
     * @param c  api接口对应的Class文件
     * @return 创建好的api接口实例
     */
    override fun <T> getApiWithToken(baseUrl: String, c: Class<*>): T? = getApiWithToken(baseUrl, c, CommonInfo.getInstance().getSecurityParam())

    /**
     * 通过baseUrl/[SecurityParam],创建对应api接口实例
     *
     * @param baseUrl  Api所对应服务的主地址
     * @param c  api接口对应的Class文件
     * @param securityParam 网络安全相关参数的封装类,不为null
     * @return 创建好的api接口实例
     */
    override fun <T> getApiWithToken(baseUrl: String, c: Class<*>, securityParam: SecurityParam?): T? {
        // The !! throws a NullPointerException for a null securityParam before any cache is
        // touched, unlike getApi, which accepts null.
        return getCachedApi(baseUrl, c, getOkHttpClientKey(securityParam!!))
    }

    /**
     * Returns null rather than throwing in three cases: an empty baseurl or key, a key with no
     * cached client, or any exception while building Retrofit or the proxy. The cast to T is
     * unchecked, so a wrong T fails only where the caller uses the result.
     */
    fun <T> getCachedApi(baseurl: String?, c: Class<*>, okHttpClientKey: String?): T? {

        if (TextUtils.isEmpty(baseurl) || TextUtils.isEmpty(okHttpClientKey)) {
            return null
        }

        // The key must already name a cached client, as getOkHttpClientKeyFor ensures, because
        // getRetrofitKey passes clientMap[okHttpClientKey] straight into Retrofit.Builder.client.
        if (clientMap[okHttpClientKey] == null) {
            return null
        }
        try {

            val retrofitKey = getRetrofitKey(baseurl!!, okHttpClientKey!!)

            val retrofit: Retrofit = retrofitMap[retrofitKey] ?: throw Exception("instance of retrofit is Uninstantiated (null)")

            return retrofit.create(c) as T

        } catch (exception: Exception) {
            exception.printStackTrace()
            return null
        }

    }

    fun getRetrofitKey(baseurl: String, okHttpClientKey: String): String? {
        val retrofitKey = baseurl + "_" + okHttpClientKey
        if (retrofitMap[retrofitKey] == null) {
            synchronized(retrofitMap) {
                if (retrofitMap[retrofitKey] == null) {
                    val retrofit = Retrofit.Builder()
                            .baseUrl(baseurl)
                            // 设置缓存的Client,而不是使用Retrofit默认创建的Client
                            .client(clientMap[okHttpClientKey])
                            .addConverterFactory(GsonFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .build()
                    retrofitMap[retrofitKey] = retrofit
                }
            }
        }
        return retrofitKey
    }

    /** 不添加鉴权信息 */
    private fun getOkHttpClientKey(securityParam: SecurityParam): String = getOkHttpClientKeyFor(securityParam, false)

    /** 添加鉴权信息 */
    private fun getOkHttpClientKeyWithToken(securityParam: SecurityParam?): String {
        return getOkHttpClientKeyFor(securityParam, true)
    }

    /**
     * Clients are shared per key string, so SecurityParam objects with equal toString() output
     * reuse one client. A null param gives "true_null" or "false_null". The same double-checked
     * lock as in getRetrofitKey keeps one client per key.
     */
    private fun getOkHttpClientKeyFor(securityParam: SecurityParam?, isAddToken: Boolean): String {
        val okHttpClientKey = isAddToken.toString() + "_" + securityParam.toString()
        if (clientMap[okHttpClientKey] == null) {
            synchronized(clientMap) {
                if (clientMap[okHttpClientKey] == null) {
                    val client = OkHttpBuilderManager
                            .getOkHttpBuilder()
                            .getBaseBuilder(securityParam, isAddToken)
                            .build()

                    clientMap[okHttpClientKey] = client
                }
            }
        }
        return okHttpClientKey
    }

    /**
     * 2秒后开始每隔5秒输出OkHttpClient和Retrofit缓存信息
     */
    fun logCacheStatus() {
        // interval emits on the computation scheduler, and observeOn moves the logging to io. The
        // returned Disposable is not kept, so each call starts a timer that this class cannot
        // stop.
        Observable.interval(2, 5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe({
                    LogUtil.e("okhttpclient 数量 : " + clientMap.size)
                    LogUtil.e("okhttpclient keys : " + clientMap.keys)
                    LogUtil.e("retrofit 数量 : " + retrofitMap.size)
                    LogUtil.e("retrofit keys : " + retrofitMap.keys)
                }, ErrorConsumer)
    }

    /**
     * 创建一个 OkHttpClient 对象，使用拦截器 Interceptor 直接返回预定义 Json 数据
     */
    fun createMockClient(jsonBody: String, delay: Long): OkHttpClient? {
        val mockInterceptor: Interceptor = MockResponseInterceptor(delay, jsonBody)
        val securityParam = SecurityParam()
        val okHttpClientBuilderManager = OkHttpBuilderManager.getOkHttpBuilder()
        // The client is built fresh on each call and never stored in clientMap, so getCachedApi
        // cannot reach it by key. The mock interceptor is added last, so any interceptors already
        // on the base builder run before it.
        return okHttpClientBuilderManager.getBaseBuilder(securityParam, false).apply {
            addInterceptor(mockInterceptor)
        }.build()
    }

}
