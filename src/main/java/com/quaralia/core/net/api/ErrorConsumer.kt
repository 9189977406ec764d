/*
 * Shared RxJava error callback that logs a fixed marker line and then prints the throwable's stack
 * trace. logCacheStatus passes it to subscribe.
 */
package com.quaralia.core.net.api

import com.quaralia.core.util.common.LogUtil
import io.reactivex.functions.Consumer

/**
 * 通用错误处理器
 */
object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        logError(throwable)
    }

    /** 打印错误日志及堆栈 */
    fun logError(throwable: Throwable) {
        LogUtil.e(" on error  ")
        throwable.printStackTrace()
    }
}
