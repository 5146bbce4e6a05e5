/*
 * When invoked, asks the server to delete a contact record by sending the id from the target's
 * info. The target's activity closes once the delete succeeds, and failures go to
 * SmsContactInfoDeleteErrorHandler.
 */
package com.example.tanhuos.ui.sms

import com.example.tanhuos.api.HttpHelps

internal class SmsContactInfoDeleteAction(private val target: SmsContactInfoDeleteTarget) : () -> Unit {
    override fun invoke() {
        val info = target.info
        val params = hashMapOf("id" to info["id"].toString())
        HttpHelps.get().delete("/user/drawContact",params)
            .success {
                target.activity.finish()
            }
            .error(SmsContactInfoDeleteErrorHandler)
            .setLifecycle(target.activity)
    }

}
