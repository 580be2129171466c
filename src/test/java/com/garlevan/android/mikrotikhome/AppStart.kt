/*
 * Starts the app's manifest launcher activity under Robolectric and keeps pumping its main looper
 * until the start.seconds deadline has passed. It then prints each visible TextView with non-empty
 * text as an indented tree. When start.png names a file, it also writes a PNG of the decor view
 * there.
 */
package com.garlevan.android.mikrotikhome

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the app in its host, Robolectric. Starts the manifest's launcher activity, runs its
 * main looper for -Dstart.seconds (default 5) and prints the text the screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the app's manifest; the !! fails the run at once when no
        // launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        // Wall-clock deadline: with start.seconds unset, "5" gives 5000 ms; a non-numeric value
        // throws NumberFormatException before the loop starts.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "5").toInt()
        while (System.currentTimeMillis() < end) {
            // Each pass runs whatever is due on the main looper, then sleeps 100 ms so work posted
            // from other threads can reach it.
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        println("== ${cls.simpleName} ==")
        show(activity.window.decorView, "")
        System.getProperty("start.png")?.let { path ->
            val root = activity.window.decorView
            // Bitmap.createBitmap throws when the decor view has zero width or height, so the view
            // must have been laid out.
            val bitmap = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            java.io.FileOutputStream(path).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun show(v: View, indent: String) {
        // A view that is not VISIBLE cuts off its whole subtree, and each level down adds two
        // spaces of indent.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println("$indent${v.javaClass.simpleName}: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
