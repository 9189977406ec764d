/*
 * Keeps the Application for code that has no Context of its own; getApplication throws until
 * setApplication has run, because the field is lateinit.
 */
package com.quaralia.core.application

import android.app.Application

object AppUtil {
    private lateinit var application: Application

    /** 由[FrmApplication]设置 */
    @JvmStatic
    fun getApplication(): Application = application

    @JvmStatic
    fun setApplication(app: Application) {
        application = app
    }
}
