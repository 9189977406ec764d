/*
 * Runs the offline queue drain as a task, keeping StreamRequestManager.working set while it runs.
 */
package com.quaralia.ejs.stream

import java.util.concurrent.Callable

object OfflineWorkTask : Callable<Unit> {

    override fun call() {
        StreamRequestManager.working = true
        StreamRequestManager.handleOfflineFetch()
        StreamRequestManager.working = false
    }

}
