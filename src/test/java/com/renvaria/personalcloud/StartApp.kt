/*
 * The app's start on its host: Robolectric creates App, launches the manifest's launcher activity
 * and this prints what the screen shows. Not a test (surefire does not pick it up by name); run it
 * with the start command in README.md.
 */
package com.renvaria.personalcloud

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val screen = Robolectric.buildActivity(type, launch).setup().get()
        println("== ${app::class.simpleName} started; screen ${type.simpleName}: ${screen.title}")
        screenText(screen.window.decorView).forEach { println("  $it") }
    }
}
