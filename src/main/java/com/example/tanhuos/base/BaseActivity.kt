/*
 * Base screen that can register with the default EventBus for its whole life, and that switches
 * the status bar's layout and text colour through the decor view's system UI flags.
 */
package com.example.tanhuos.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Base of every screen: EventBus registration while it lives, and the status bar helpers. */
open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isRegisteredEventBus is checked again in onDestroy, so it must give the same answer both
        // times or register and unregister fall out of step.
        if (isRegisteredEventBus()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (isRegisteredEventBus()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    open fun isRegisteredEventBus() = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }

    /** clip = the content stays inside the system bars; false lays it out under a transparent status bar. */
    fun setClip(clip: Boolean) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val decor = window.decorView
        // Only the two layout bits change: ANDing with their inverse clears them and ORing sets
        // them. Other flags such as LIGHT_STATUS_BAR survive, so this and setStatusTextColor work
        // in either order.
        decor.systemUiVisibility = if (clip) decor.systemUiVisibility and flags.inv() else decor.systemUiVisibility or flags
        if (!clip) window.statusBarColor = Color.TRANSPARENT
    }

    /** dark = dark status bar text (for light backgrounds). */
    fun setStatusTextColor(dark: Boolean = true) {
        val decor = window.decorView
        val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
    }
}
