/*
 * A function object that shows a failure message as a toast on the application context, so it
 * needs no screen at hand.
 */
package com.example.tanhuos.ui.social

import com.example.tanhuos.App
import com.example.tanhuos.utils.ToolUtil

/**
 * A failed recommend request (sent without the request's own toast): toasts the message.
 */
object GoodRecomRecommendError : (String) -> Unit {
    override fun invoke(msg: String) {
        ToolUtil.makeToast(App.instance, msg).show()
    }
}
