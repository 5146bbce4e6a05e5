/*
 * Holds the callbacks for one backend call and runs them on the main thread. HttpHelps calls ok or
 * fail from the network thread, and deliver posts the work to the main Looper. There it runs only
 * while the owner, if one was set, is not destroyed. success, error and setLifecycle return the
 * same object, so they chain in any order.
 */
package com.example.tanhuos.api

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.example.tanhuos.App
import com.example.tanhuos.utils.ToolUtil

/**
 * One request in flight. Its answer is posted to the main Looper, so callbacks set right after the
 * call still get it; nothing runs once the owner given to setLifecycle is destroyed.
 */
class HttpRequest<T>(private val toast: Boolean) {
    private var onSuccess: ((T) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var owner: LifecycleOwner? = null

    fun success(cb: (T) -> Unit) = apply { onSuccess = cb }
    fun error(cb: (String) -> Unit) = apply { onError = cb }
    fun setLifecycle(owner: LifecycleOwner) = apply { this.owner = owner }

    internal fun ok(data: T) = deliver { onSuccess?.invoke(data) }

    internal fun fail(msg: String) = deliver {
        if (toast) ToolUtil.makeToast(App.instance, msg).show()
        onError?.invoke(msg)
    }

    private fun deliver(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            // With no owner the left side is null, which never equals DESTROYED, so the block
            // always runs.
            if (owner?.lifecycle?.currentState != Lifecycle.State.DESTROYED) block()
        }
    }
}
