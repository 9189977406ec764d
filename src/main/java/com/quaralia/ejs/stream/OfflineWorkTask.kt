package com.quaralia.ejs.stream

import java.util.concurrent.Callable

object OfflineWorkTask : Callable<Unit> {

    override fun call() {
        StreamRequestManager.run {
            working = true
        }
        StreamRequestManager.run {
            handleOfflineFetch()
        }
        StreamRequestManager.run {
            working = false
        }
    }

}
