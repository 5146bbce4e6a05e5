package com.example.tanhuos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.example.tanhuos.api.HttpHelps
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

/** Starts the backend stand-in for a test and runs the app's screens against it. */
object Harness {
    private var current: Backend? = null

    fun backend(): Backend {
        current?.stop()
        return Backend().start().also {
            current = it
            HttpHelps.get().baseUrl = it.url
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(ms: Long = 10000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    /** Waits until the stand-in has answered everything and been quiet for 200 ms. */
    fun settle() {
        val b = current ?: return idle()
        val t0 = System.currentTimeMillis()
        waitFor { b.busy == 0 && System.currentTimeMillis() - maxOf(b.lastDone, t0) > 200 }
        idle()
    }

    fun <A : Activity> start(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).setup().get().also { settle() }
}
