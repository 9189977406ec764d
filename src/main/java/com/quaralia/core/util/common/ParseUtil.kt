/*
 * Parses trimmed text as an Int: " 42 " gives 42, while null, blank or "4x" give defaultValue.
 */
package com.quaralia.core.util.common

object ParseUtil {
    /** 转换失败时返回defaultValue */
    @JvmStatic
    fun parseInt(value: String?, defaultValue: Int): Int = value?.trim()?.toIntOrNull() ?: defaultValue
}
