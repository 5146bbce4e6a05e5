/*
 * Home tab with two lists in one area, a release calendar and the sales of subscribed cities,
 * switched by two tab labels. loadData runs once from onCreateView and again on each
 * CHANGE_TAN_HOME. It sends the calendar request and the area request side by side, and only the
 * area answer can lead to a third request for city sales.
 */
package com.example.tanhuos.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elderix.kotlin_1.HomeAdpter
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.calendar.CalendarAdapter
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * Home tab: the release calendar and the sales of the subscribed cities, switched by two labels,
 * and an entry to the city subscriptions.
 */
class HomeFragment : BaseFragment() {

    /**
     * These are assigned in onCreateView; showCity and the request callbacks rely on them being
     * set.
     */
    private lateinit var calendarView: ExpandableListView
    private lateinit var cityView: RecyclerView
    private lateinit var calendarTab: TextView
    private lateinit var cityTab: TextView
    private lateinit var calendarAdapter: CalendarAdapter
    private lateinit var homeAdapter: HomeAdpter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.home_fragment, container, false)
        calendarView = root.findViewById(R.id.home_calendar_list)
        cityView = root.findViewById(R.id.home_city_list)
        calendarTab = root.findViewById(R.id.home_tab_calendar)
        cityTab = root.findViewById(R.id.home_tab_city)
        calendarAdapter = CalendarAdapter(requireContext())
        calendarView.setAdapter(calendarAdapter)
        homeAdapter = HomeAdpter(requireContext())
        cityView.layoutManager = LinearLayoutManager(requireContext())
        cityView.adapter = homeAdapter
        calendarTab.clickWithTrigger { showCity(false) }
        cityTab.clickWithTrigger { showCity(true) }
        // Subscriptions can be changed here at any time; CityActivity posts CHANGE_TAN_HOME on each change.
        root.findViewById<View>(R.id.home_city_button).clickWithTrigger { startActivity(Intent(context, CityActivity::class.java)) }
        loadData()
        return root
    }

    /**
     * The shown tab's label turns BlackColor and the other TabbarColor, so showCity(true) shows
     * the city list with the city label black.
     */
    private fun showCity(city: Boolean) {
        calendarView.visibility = if (city) View.GONE else View.VISIBLE
        cityView.visibility = if (city) View.VISIBLE else View.GONE
        calendarTab.setTextColor(requireContext().getColor(if (city) R.color.TabbarColor else R.color.BlackColor))
        cityTab.setTextColor(requireContext().getColor(if (city) R.color.BlackColor else R.color.TabbarColor))
    }

    private fun loadData() {
        // Both requests use the fragment as lifecycle owner, so answers that arrive after it is
        // destroyed are dropped.
        HttpHelps.get().get_json("/calendar").setLifecycle(this).success {
            calendarAdapter.setData(Gson().fromJson(it, CalendarData::class.java))
            // Every group the adapter holds after setData is expanded, so no group starts
            // collapsed.
            for (i in 0 until calendarAdapter.groupCount) calendarView.expandGroup(i)
        }
        // The subscribed cities (is_sub) decide hasArea and which cities' sales are asked for.
        HttpHelps.get().getJsonObject("/user/area").setLifecycle(this).success {
            val ids = ArrayList<String>()
            it["data"].asJsonArray.forEach { group ->
                group.asJsonObject.entrySet().forEach { (_, cities) ->
                    cities.asJsonArray.forEach { city -> if (city.asJsonObject["is_sub"].asBoolean) ids.add(city.asJsonObject["area_id"].asString) }
                }
            }
            // hasArea is set before either branch, so the adapter knows whether any city is
            // subscribed even when the list is emptied.
            homeAdapter.hasArea = ids.isNotEmpty()
            if (ids.isEmpty()) {
                homeAdapter.refreshAdpter(JsonArray())
            } else {
                // Subscribed ids are joined with commas, so areas 3 and 7 give area_ids=3,7; with
                // none, no city request is made.
                HttpHelps.get().getJsonObject("/calendar/city", hashMapOf("area_ids" to ids.joinToString(","))).setLifecycle(this)
                    .success { c -> homeAdapter.refreshAdpter(c["data"].asJsonArray) }
            }
        }
    }

    override fun isRegisteredEventBus() = true

    /**
     * Only CHANGE_TAN_HOME triggers a reload; other event codes are ignored.
     */
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANGE_TAN_HOME) loadData()
    }
}
