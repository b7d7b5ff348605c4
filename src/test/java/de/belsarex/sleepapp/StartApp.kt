/*
 * Starts the app the way the launcher would and prints the first screen that stays open. It begins
 * with the package's launch intent and creates each activity in turn. If that activity finishes in
 * onCreate, the loop follows the intent it started next. The first activity that does not finish
 * is driven to visible, and its view tree under the content frame is printed by a recursive walk.
 */
package de.belsarex.sleepapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start (not a test: surefire runs only *Test): starts the manifest's launcher
 * activity under Robolectric, follows the screens that finish at once, and prints what the first
 * screen that stays shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This loops until a screen stays open. If a finishing screen starts nothing,
        // nextStartedActivity is null and the next pass throws on the intent.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // Only create() runs first, so a screen that finishes itself there is never started or
            // resumed.
            val controller = Robolectric.buildActivity(type, intent).create()
            if (!controller.get().isFinishing) {
                val activity = controller.start().resume().visible().get()
                println("Screen: ${type.simpleName} (${activity.title})")
                show(activity.window.decorView.findViewById(android.R.id.content), "")
                return
            }
            intent = shadowOf(controller.get()).nextStartedActivity
        }
    }

    private fun show(view: View, indent: String) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.visibility != View.VISIBLE) return
        // A view without an id prints an empty name, because getResourceEntryName throws for
        // NO_ID.
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " text='${it.text}'" + if (!it.isEnabled) " (disabled)" else "" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        // Each level indents two more spaces. For example, a TextView two groups below the content
        // frame prints with four spaces before it.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
