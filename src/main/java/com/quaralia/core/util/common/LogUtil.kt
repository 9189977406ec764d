/*
 * Logs at error level under the tag ejs; a null message is logged as the text null.
 */
package com.quaralia.core.util.common

import android.util.Log

object LogUtil {
    private const val TAG = "ejs"

    @JvmStatic
    fun e(msg: String?) {
        Log.e(TAG, msg.toString())
    }
}
