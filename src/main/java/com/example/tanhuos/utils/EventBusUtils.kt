/*
 * Wraps a code and optional data in an EventMessage and posts it on the default EventBus.
 */
package com.example.tanhuos.utils

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    fun post(code: Int, data: Any? = null) = EventBus.getDefault().post(EventMessage(code, data))
}
