/*
 * Drives one screen of the app end to end under Robolectric and records what it shows.
 * Harness.backend sets the client's base URL before any activity exists, and Harness.start runs
 * setup and waits for the first calls. The output is read only after the main looper has been
 * idled, and the local Backend is stopped last.
 */
package com.example.tanhuos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (not a test; the normal test run leaves it out). Robolectric is
 * the host: it starts the backend stand-in on a free loopback port, points the base-URL setting
 * at it, starts MainActivity (or the activity that -Dapp.activity names, with -Dapp.tab=N the
 * tab to open), lets its calls finish, prints the texts the screen shows and saves a PNG of it.
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
class AppStart {
    @Test
    fun start() {
        val backend = Harness.backend()
        val cls = Class.forName(System.getProperty("app.activity", MainActivity::class.java.name))
        val activity = Harness.start(cls as Class<android.app.Activity>,
            Intent(RuntimeEnvironment.getApplication(), cls))
        // A missing or non-numeric app.tab leaves the start tab; after a click, settle lets the
        // new tab's calls answer before the capture.
        System.getProperty("app.tab")?.toIntOrNull()?.let {
            activity.findViewById<android.widget.TabHost>(R.id.tv_tab_host).tabWidget.getChildAt(it).performClick()
            Harness.settle()
        }
        val root = activity.window.decorView
        Harness.idle()
        println("== ${cls.simpleName} ==")
        texts(root)
        // The decor view's size follows the qualifiers: 360dp by 720dp at hdpi's 1.5 gives 540 by
        // 1080 px.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("app.screenshot", "target/screen.png"))
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${out.absolutePath}")
        backend.stop()
    }

    /**
     * Depth-first in child order; isShown is false under any hidden ancestor, so whole hidden
     * subtrees are skipped.
     */
    private fun texts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) (0 until v.childCount).forEach { texts(v.getChildAt(it)) }
    }
}
