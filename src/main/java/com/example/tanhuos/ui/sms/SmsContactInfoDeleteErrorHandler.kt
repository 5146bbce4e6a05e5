/*
 * A function object for delete failures that writes the message to the warning log under the
 * SmsContactInfo tag and shows nothing.
 */
package com.example.tanhuos.ui.sms

import android.util.Log

/**
 * A failed delete: the request has already toasted the message, so it is only logged here.
 */
object SmsContactInfoDeleteErrorHandler : (String) -> Unit {
    override fun invoke(msg: String) {
        Log.w("SmsContactInfo", "delete failed: $msg")
    }
}
