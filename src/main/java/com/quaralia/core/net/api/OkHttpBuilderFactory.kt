package com.quaralia.core.net.api

import com.quaralia.core.util.security.SecurityParam
import okhttp3.OkHttpClient

/**
 * 构造OkHttpClient实例
 */
interface OkHttpBuilderFactory {

    /**
     * 返回一个OkHttpClient.Builder实例
     *
     * @param securityParam 网络安全相关参数
     * @param isAddToken 是否增加鉴权参数
     */
    fun getBaseBuilder(securityParam: SecurityParam?, isAddToken: Boolean): OkHttpClient.Builder
}
