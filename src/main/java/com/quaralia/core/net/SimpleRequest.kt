/*
 * Global mutable switch for request logging; it is off until someone sets it.
 */
package com.quaralia.core.net

object SimpleRequest {
    /** 是否打印请求日志 (含请求体) */
    @JvmField
    var NEED_LOG = false
}
