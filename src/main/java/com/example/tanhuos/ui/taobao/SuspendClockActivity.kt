/*
 * A main-thread Runnable writes the current time as HH:mm:ss and posts itself again one second
 * later, so a single call starts an endless loop that onDestroy stops.
 */
package com.example.tanhuos.ui.taobao

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.utils.ToolUtil

/** A clock that ticks each second. */
class SuspendClockActivity : BaseActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var clockView: TextView

    private val tick = object : Runnable {
        override fun run() {
            clockView.text = ToolUtil.formatterTime(System.currentTimeMillis(), "HH:mm:ss")
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suspend_clock)
        clockView = findViewById(R.id.clock_text)
        // The first tick runs at once, so the time shows without a one-second wait. It must come
        // after findViewById, because tick writes to clockView.
        tick.run()
    }

    override fun onDestroy() {
        // Without this, the handler keeps posting the tick and holds on to the activity after it
        // has closed.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }
}
