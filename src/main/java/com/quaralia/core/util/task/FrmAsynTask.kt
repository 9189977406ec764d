/*
 * Runs a Callable on a shared cached thread pool and reports the outcome to an optional callback
 * on that same worker thread.
 */
package com.quaralia.core.util.task

import com.quaralia.core.net.SimpleCallBack
import com.quaralia.core.rxjava.exception.ApiException
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * 在后台线程执行任务, callback在该后台线程回调
 */
class FrmAsynTask {
    fun <T> start(task: Callable<T>, callback: SimpleCallBack<T>?) {
        EXECUTOR.execute {
            val result = try {
                task.call()
            } catch (e: Exception) {
                // Any Exception becomes a failure with its ApiException code (UnknownHostException
                // gives 1001), and onResponse is then skipped; Errors are not caught here.
                callback?.onFailure(ApiException.handleException(e).code, e.message, null)
                return@execute
            }
            callback?.onResponse(result)
        }
    }

    companion object {
        /**
         * A cached pool reuses idle threads and starts new ones without a limit.
         */
        private val EXECUTOR = Executors.newCachedThreadPool()
    }
}
