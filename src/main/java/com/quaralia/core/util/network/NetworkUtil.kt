/*
 * Reports the active network's legacy type constant from ConnectivityManager, or TYPE_NONE when
 * there is no active network or it is not connected.
 */
package com.quaralia.core.util.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /** 无网络 */
    const val TYPE_NONE = -1

    /** 当前网络类型: ConnectivityManager.TYPE_WIFI、TYPE_MOBILE等, 未连接时为[TYPE_NONE] */
    @JvmStatic
    fun getNetworkType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return if (info != null && info.isConnected) info.type else TYPE_NONE
    }
}
