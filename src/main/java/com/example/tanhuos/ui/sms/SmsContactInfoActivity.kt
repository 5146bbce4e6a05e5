/*
 * Fetches the draw contact once when the screen is created and fills the name, phone and address
 * fields. The delete button is made visible and wired only after a contact arrives. Its click
 * hands this screen and the contact JSON to SmsContactInfoDeleteAction.
 */
package com.example.tanhuos.ui.sms

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The draw contact from the backend; its delete button removes it.
 */
class SmsContactInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_contact_info)
        HttpHelps.get().getJsonObject("/user/drawContact")
            .success {
                // A data value that is not an object, such as null or an array, ends here, so the
                // fields stay as laid out and the delete button is never shown.
                if (!it.get("data").isJsonObject) return@success
                val info = it.get("data").asJsonObject
                findViewById<TextView>(R.id.sms_contact_name).text = "姓名：${info.get("name").asString}"
                findViewById<TextView>(R.id.sms_contact_phone).text = "手机：${info.get("phone").asString}"
                findViewById<TextView>(R.id.sms_contact_address).text = "地址：${info.get("address").asString}"
                findViewById<View>(R.id.sms_contact_delete).apply {
                    visibility = View.VISIBLE
                    // Each click builds a fresh action over this screen and this contact and
                    // invokes it at once.
                    clickWithTrigger { SmsContactInfoDeleteAction(SmsContactInfoDeleteTarget(this@SmsContactInfoActivity, info))() }
                }
            }
            .setLifecycle(this)
    }
}
