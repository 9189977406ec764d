/*
 * Process-wide singleton, created eagerly, that holds one mutable SecurityParam. Callers change
 * its fields in place, and every reader sees the change because the same object is always
 * returned.
 */
package com.quaralia.core.util.common

import com.quaralia.core.util.security.SecurityParam

/**
 * 应用全局信息
 */
class CommonInfo private constructor() {
    /** 默认的网络安全参数, 可直接修改其属性 */
    private val securityParam = SecurityParam()

    fun getSecurityParam(): SecurityParam = securityParam

    companion object {
        private val instance = CommonInfo()

        @JvmStatic
        fun getInstance(): CommonInfo = instance
    }
}
