/*
 * Each call keeps its own last time in the listener's closure, so the throttle is per view.
 */
package com.example.tanhuos.ui.view

import android.view.View

/** A click listener that drops repeat clicks coming within time ms of the last one it let through. */
fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    // Starts at 0, so the first click always passes.
    var last = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - last >= time) {
            last = now
            block(this)
        }
    }
}
