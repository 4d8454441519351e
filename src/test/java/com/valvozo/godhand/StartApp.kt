/*
 * Launches whichever activity the package manager names in the app's launch intent, lets the main
 * looper run its queued work, then prints the activity's visible texts and those of any dialog
 * showing on top. It asserts nothing; its output is meant to be read.
 */
package com.valvozo.godhand

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts the app as its launcher does and prints what its window shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Idled so that work posted during startup, such as a dialog, has shown before the texts
        // are read.
        ShadowLooper.idleMainLooper()
        println("== ${activity.javaClass.simpleName} ==")
        Screen.visibleTexts(activity.window.decorView).forEach { println("  $it") }
        Screen.topDialog()?.let { dialog ->
            println("== dialog on top ==")
            Screen.visibleTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }
}
