/*
 * Registers itself with AppUtil when the process starts, so ConfigReader and other helpers can
 * reach the Application.
 */
package com.quaralia.core.application

import android.app.Application

class FrmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUtil.setApplication(this)
    }
}
