/*
 * Supplies TLS pieces for an HTTP client that trusts only the platform's default certificate
 * store. It gives the system X509 trust manager, an SSLContext socket factory built on that
 * manager, and OkHttp's standard hostname verifier. The trust manager and the socket factory are
 * each built lazily, once, and shared afterwards.
 */
package com.quaralia.core.net

import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * https配置: 使用系统信任的证书
 */
object SslConfig {
    private val defaultTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system default trust store.
        factory.init(null as KeyStore?)
        // first throws NoSuchElementException if the platform offers no X509TrustManager.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val defaultSocketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(defaultTrustManager), null) }.socketFactory
    }

    fun getTrustManager(): X509TrustManager = defaultTrustManager

    fun getSslSocketFactory(): SSLSocketFactory = defaultSocketFactory

    fun getHostnameVerifier(): HostnameVerifier = OkHostnameVerifier.INSTANCE
}
