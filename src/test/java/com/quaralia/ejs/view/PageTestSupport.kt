/*
 * Test helpers that reach EJSWebLoader only through the intent EJSWebLoader.go builds, as an app's
 * activity would.
 */
package com.quaralia.ejs.view

import android.app.Activity
import android.content.Intent
import com.quaralia.ejs.bean.EJSBean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the page through EJSWebLoader.go from an app's activity, and starts the activity that it asked for. */
fun openPage(bean: EJSBean): ActivityController<EJSWebLoader> {
    val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
    EJSWebLoader.go(caller, bean)
    // Starts EJSWebLoader with the intent the caller was asked to start, and setup runs it through
    // the lifecycle to resumed.
    return Robolectric.buildActivity(EJSWebLoader::class.java, shadowOf(caller).nextStartedActivity).setup()
}

fun openPage(url: String): EJSWebLoader = openPage(EJSBean(url)).get()

/**
 * An intent for EJSWebLoader that carries no bean.
 */
fun emptyIntent() = Intent(RuntimeEnvironment.getApplication(), EJSWebLoader::class.java)
