/*
 * Supplies the OkHttp client builders used by the API builders through a factory that
 * setOkHttpBuilder can replace; a replacement affects only builders requested after the call. The
 * default factory sets timeouts, takes the SSL socket factory and hostname verifier from
 * SslConfig, and uses a small connection pool. It adds body logging when enabled and then a
 * signing interceptor. That interceptor decides for each request which of the Authorization and
 * clientid headers to add, and when security is enabled it rebuilds form bodies with the params
 * field encrypted.
 */
package com.quaralia.core.net.api

import android.text.TextUtils
import com.quaralia.core.config.ConfigReader
import com.quaralia.core.net.NetConstants
import com.quaralia.core.net.SimpleRequest
import com.quaralia.core.net.SslConfig
import com.quaralia.core.util.security.ParamEncryptor
import com.quaralia.core.util.security.SecurityParam
import okhttp3.ConnectionPool
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit

object OkHttpBuilderManager {
    private var okHttpBuilder: OkHttpBuilderFactory = object : OkHttpBuilderFactory {
        override fun getBaseBuilder(
            securityParam: SecurityParam?,
            isAddToken: Boolean
        ): OkHttpClient.Builder {
            val builder = OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(SslConfig.getSslSocketFactory())
                .hostnameVerifier(SslConfig.getHostnameVerifier())
                .connectionPool(ConnectionPool(5, 1, TimeUnit.SECONDS))
            if (SimpleRequest.NEED_LOG) {
                val logging = HttpLoggingInterceptor()
                logging.setLevel(HttpLoggingInterceptor.Level.BODY)
                builder.addInterceptor(logging)
            }
            // This is added after the logging interceptor, so the logged request is the one before
            // headers and encryption are applied.
            builder.addInterceptor(SignatureInterceptor(isAddToken, securityParam))
            return builder
        }
    }


    @JvmStatic
    fun getOkHttpBuilder(): OkHttpBuilderFactory = okHttpBuilder

    @JvmStatic
    fun setOkHttpBuilder(okHttpBuilder: OkHttpBuilderFactory) {
        this.okHttpBuilder = okHttpBuilder
    }


    private class SignatureInterceptor(
        private val withToken: Boolean,
        private val securityParam: SecurityParam?
    ) :
        Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val builder = request.newBuilder()
            //添加authorization
            if (withToken && !request.url().toString()
                    .lowercase().contains("oauth2/token")
            ) {
                builder.addHeader("Authorization", NetConstants.getAuthorization())
            }
            val requestUrl = request.url().toString()
                .lowercase()
            // && binds tighter than ||. With the token off, clientid goes on every URL except
            // getappparams ones. With the token on, it goes only on oauth2/token URLs, which also
            // never receive Authorization.
            if (!withToken && !requestUrl.contains("getappparams") || requestUrl.contains("oauth2/token")) {
                builder.addHeader("clientid", ConfigReader.getConfig("oauth-client-id"))
            }

            //参数加密
            val requestBody = request.body()
            // Only form bodies are rewritten; any other body type, or a request with no body,
            // passes through unchanged apart from the headers.
            if (securityParam != null && securityParam.isSecurityEnable && requestBody is FormBody) {
                val formBodyBuilder: FormBody.Builder = FormBody.Builder()
                for (i in 0 until requestBody.size()) {
                    if (TextUtils.equals(requestBody.name(i), "params")) {
                        if (requestUrl.contains("getappparams")) {
                            formBodyBuilder.add(
                                "params",
                                ParamEncryptor.encrypt(requestBody.value(i), securityParam, 1)
                            )
                        } else {
                            formBodyBuilder.add(
                                "params",
                                ParamEncryptor.encrypt(requestBody.value(i), securityParam)
                            )
                        }
                    } else {
                        // Other fields are copied in encoded form so their existing
                        // percent-encoding is not applied a second time.
                        formBodyBuilder.addEncoded(requestBody.encodedName(i), requestBody.encodedValue(i))
                    }
                }
                builder.method(request.method(), formBodyBuilder.build())
            }
            request = builder.build()
            return chain.proceed(request)
        }

    }
}
