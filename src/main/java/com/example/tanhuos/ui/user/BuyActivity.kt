/*
 * Shows the stored membership state, then on buy runs the billing flow for the member product. Its
 * callback either asks the backend for the user again or shows a toast saying the payment did not
 * finish.
 */
package com.example.tanhuos.ui.user

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import stubs.billing.Billing

/**
 * The membership screen. Payment goes through the billing service; membership itself (user_level)
 * is only ever granted by the backend, so a paid answer just fetches the user again.
 */
class BuyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)
        findViewById<TextView>(R.id.buy_level).text =
            if (PreferencesUtil.getFloat("user_level") != 0f) "当前：会员" else "当前：非会员"
        findViewById<View>(R.id.back_btn).clickWithTrigger { finish() }
        findViewById<View>(R.id.buy_btn).clickWithTrigger {
            Billing.pay(this, "member") { paid ->
                if (paid) {
                    // This screen does not read the answer to this call.
                    Api.getUserInfo()
                } else {
                    ToolUtil.makeToast(this, "支付未完成，未开通会员").show()
                }
            }
        }
    }
}
