/*
 * Retrofit download endpoint: @Url takes the full address, and @Streaming keeps the body
 * unbuffered so large files can be read as they arrive.
 */
package com.quaralia.ejs.download

import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    /** 以流的方式GET完整的url */
    @Streaming
    @GET
    fun download(@Url url: String): Flowable<Response<ResponseBody>>
}
