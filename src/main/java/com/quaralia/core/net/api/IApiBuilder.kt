package com.quaralia.core.net.api

import com.quaralia.core.util.security.SecurityParam

/**
 * 根据baseUrl创建Retrofit api接口实例
 */
interface IApiBuilder {
    /** 添加Authorization的api */
    fun <T> getApi(baseUrl: String, c: Class<*>): T?

    fun <T> getApi(baseUrl: String, c: Class<*>, securityParam: SecurityParam?): T?

    /** 添加clientid的api */
    fun <T> getApiWithToken(baseUrl: String, c: Class<*>): T?

    fun <T> getApiWithToken(baseUrl: String, c: Class<*>, securityParam: SecurityParam?): T?
}
