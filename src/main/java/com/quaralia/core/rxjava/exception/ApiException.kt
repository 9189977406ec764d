/*
 * Wraps any Throwable in an ApiException that carries a numeric code and keeps the original as its
 * cause. handleException maps an unknown host, a refused connection, no route and a socket timeout
 * to NETWORK_ERROR (1001). Everything else, including other IOExceptions, becomes UNKNOWN (1000).
 */
package com.quaralia.core.rxjava.exception

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ApiException(val code: Int, message: String?, cause: Throwable?) : Exception(message, cause) {
    companion object {
        /** 网络不可用 */
        const val NETWORK_ERROR = 1001
        const val UNKNOWN = 1000

        @JvmStatic
        fun handleException(e: Throwable): ApiException = when (e) {
            is UnknownHostException, is ConnectException, is NoRouteToHostException, is SocketTimeoutException ->
                ApiException(NETWORK_ERROR, e.message, e)
            else -> ApiException(UNKNOWN, e.message, e)
        }
    }
}
