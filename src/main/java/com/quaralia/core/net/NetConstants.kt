/*
 * Groups the JSON media types and the Authorization value. That value is "Bearer " followed by the
 * token ConfigReader keeps under access_token, and it is read again on every call.
 */
package com.quaralia.core.net

import com.quaralia.core.config.ConfigReader
import okhttp3.MediaType

object NetConstants {
    /** 保存access token的配置key */
    const val KEY_ACCESS_TOKEN = "access_token"

    @JvmField
    val MEDIA_TYPE_JSON: MediaType = MediaType.get("application/json; charset=utf-8")

    @JvmField
    val MEDIA_TYPE: MediaType = MediaType.get("application/json")

    /** 由保存的access token生成的Authorization请求头 */
    @JvmStatic
    fun getAuthorization(): String = "Bearer " + ConfigReader.getConfigValue(KEY_ACCESS_TOKEN)
}
