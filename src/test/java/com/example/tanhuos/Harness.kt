/*
 * Holds state shared across tests in one process: the running Backend and the controllers of
 * activities started through start, both replaced by the next backend call. waitFor and settle
 * poll in real time while idling the main looper, so callbacks posted from the client's threads
 * run on the test thread.
 */
package com.example.tanhuos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.example.tanhuos.api.HttpHelps
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.Backend

/** Starts the backend stand-in for a test and runs the app's screens against it. */
object Harness {
    private var current: Backend? = null
    private val started = ArrayList<ActivityController<out Activity>>()

    /** Also ends the activities the last test started, so that none of them still hears EventBus. */
    fun backend(): Backend {
        current?.stop()
        // runCatching because an activity may already have been destroyed by its own test.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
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
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return cond()
    }

    /** Waits until the app's HTTP client has had no call in flight for 200 ms, running the answers. */
    fun settle() {
        val dispatcher = HttpHelps.get().client.dispatcher
        var quietSince = System.currentTimeMillis()
        waitFor {
            // Any running or queued call resets the clock; if calls never pause for 200 ms,
            // waitFor gives up after 10 s and settle returns anyway.
            if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0) quietSince = System.currentTimeMillis()
            System.currentTimeMillis() - quietSince > 200
        }
        idle()
    }

    fun <A : Activity> start(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).setup().also { started.add(it) }.get().also { settle() }
}
