/*
 * Returns a Retrofit converter factory backed by a default Gson instance.
 */
package com.quaralia.core.rxjava.gson

import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit的Gson转换器
 */
object GsonFactory {
    @JvmStatic
    fun create(): GsonConverterFactory = GsonConverterFactory.create()
}
