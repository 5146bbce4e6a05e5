// Stand-in for the app store's billing service, which cannot be had: it takes no payment and
// always answers unpaid, so no membership is ever bought through it. Only a test's own call may
// set the answer otherwise.
package stubs.billing

import android.app.Activity

object Billing {
    /** The answer to every payment; false (unpaid) unless a test sets it. */
    var paid = false

    /** Asks to pay for [product] and calls back with whether it was paid. */
    fun pay(activity: Activity, product: String, callback: (Boolean) -> Unit) {
        callback(paid)
    }
}
