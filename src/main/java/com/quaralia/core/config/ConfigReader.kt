/*
 * Offers two key/value sources. getConfig reads a read-only properties resource from the
 * classpath, loaded once on its first use. The other methods share a private SharedPreferences
 * store named frm_config, which needs AppUtil's Application to be set first.
 */
package com.quaralia.core.config

import android.content.Context
import android.content.SharedPreferences
import com.quaralia.core.application.AppUtil
import java.util.Properties

/**
 * getConfig读取随代码发布的config.properties;
 * 其余方法读写同一个持久化存储
 */
object ConfigReader {
    private const val STORE_NAME = "frm_config"

    private val config: Properties by lazy {
        Properties().apply {
            // If the resource is missing, the Properties stay empty and every getConfig returns
            // its empty default.
            ConfigReader::class.java.classLoader?.getResourceAsStream("config.properties")?.use { load(it) }
        }
    }

    private fun store(): SharedPreferences =
        AppUtil.getApplication().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getConfig(key: String): String = config.getProperty(key, "")

    @JvmStatic
    fun getConfigValue(key: String): String = store().getString(key, "") ?: ""

    @JvmStatic
    fun setConfigValue(key: String, value: String?) {
        // commit writes synchronously, so the value is stored by the time this returns; a null
        // value removes the key, as SharedPreferences defines.
        store().edit().putString(key, value).commit()
    }

    @JvmStatic
    fun clearValue(key: String) {
        store().edit().remove(key).commit()
    }
}
