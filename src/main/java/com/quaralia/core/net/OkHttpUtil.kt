/*
 * Adds a form-encoded media type and passes straight through to NetConstants.getAuthorization, so
 * both give the same header.
 */
package com.quaralia.core.net

import okhttp3.MediaType

object OkHttpUtil {
    @JvmField
    val CONTENT_TYPE_FORM: MediaType = MediaType.get("application/x-www-form-urlencoded; charset=utf-8")

    @JvmStatic
    fun getAuthorization(): String = NetConstants.getAuthorization()
}
