/*
 * Builds the tab's view once, tying five entry rows to their screens through an id-to-class map.
 * On every resume it asks the backend for the user and writes the name, phone and level into that
 * view. The request is tied to viewLifecycleOwner, which matches the view the callback writes to.
 */
package com.example.tanhuos.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.ui.sms.SmsContactInfoActivity
import com.example.tanhuos.ui.social.GoodRecomActivity
import com.example.tanhuos.ui.today.TodayListActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The user tab (a Fragment, added by MainActivity as its fourth tab): the user and an entry to
 * each of the user's screens.
 */
class UserHomeActivity : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_user_home, container, false)
        mapOf(
            R.id.user_today to TodayListActivity::class.java,
            R.id.user_recom to GoodRecomActivity::class.java,
            R.id.user_shield to ShieldListActivity::class.java,
            R.id.user_contact to SmsContactInfoActivity::class.java,
            R.id.user_buy to BuyActivity::class.java
        ).forEach { (id, cls) ->
            root.findViewById<View>(id).clickWithTrigger { startActivity(Intent(context, cls)) }
        }
        return root
    }

    // Filled on each resume, so coming back from a screen shows the user's current values.
    override fun onResume() {
        super.onResume()
        // requireView succeeds here because onResume runs after onCreateView has returned the
        // view, and the callback writes to this captured root.
        val root = requireView()
        Api.getUserInfo().success {
            val user = it["data"].asJsonObject
            root.findViewById<TextView>(R.id.user_name).text = user["nickname"].asString
            root.findViewById<TextView>(R.id.user_phone).text = user["phone"].asString
            // Any level above 0 shows the member label; 0 or below shows the ordinary one.
            root.findViewById<TextView>(R.id.user_level).text = if (user["user_level"].asFloat > 0) "TAN会员" else "普通用户"
        }.setLifecycle(viewLifecycleOwner)
    }
}
