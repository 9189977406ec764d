/*
 * Result callback: onResponse gets a result that may be null; onFailure gets an error code, a
 * message and an optional JSON body.
 */
package com.quaralia.core.net

import com.google.gson.JsonObject

interface SimpleCallBack<T> {
    fun onResponse(result: T?)

    fun onFailure(code: Int, msg: String?, jsonObject: JsonObject?)
}
