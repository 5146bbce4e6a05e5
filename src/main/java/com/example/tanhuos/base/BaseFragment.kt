/*
 * Fragment counterpart of BaseActivity. A subclass that returns true from isRegisteredEventBus
 * gets EventBus messages on the main thread from onCreate to onDestroy, which is a longer span
 * than its view's.
 */
package com.example.tanhuos.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.example.tanhuos.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** Base of the tab fragments: registered with EventBus from onCreate to onDestroy when asked. */
open class BaseFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisteredEventBus()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // The check runs again here, so its answer must not change between onCreate and onDestroy.
        if (isRegisteredEventBus()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    open fun isRegisteredEventBus() = false

    // Carries the annotation for subclasses that override it without one.
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessage(event: EventMessage) {
    }
}
