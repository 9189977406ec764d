package com.quaralia.core.util.security

/**
 * 网络安全相关参数.
 * toString用作OkHttpClient的缓存key, 参数不同则toString不同
 *
 * @param isSecurityEnable 是否加密表单中的params
 * @param secretKey 加密普通请求params的密钥
 * @param appKey 加密getappparams请求params的密钥
 */
data class SecurityParam(
    var isSecurityEnable: Boolean = false,
    var secretKey: String = "",
    var appKey: String = ""
)
