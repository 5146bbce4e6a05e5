/*
 * Keeps the shielded products as a JsonArray loaded from preferences and draws one row per
 * element. A tap removes that element, writes both the id list and the full JSON back, and
 * rebuilds every row. Because of that rebuild, row indices match the array again after each
 * change.
 */
package com.example.tanhuos.ui.today

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtilCache
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * Lists the shielded products (today_filter_shoes_list); a tap un-shields one, saves both keys
 * again and sets result 3 for TodayFilterProductActivity.
 */
class TodayShieldShoes : BaseActivity() {
    private lateinit var listView: LinearLayout
    private lateinit var shoes: JsonArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_shield_shoes)
        listView = findViewById(R.id.list_view)
        // A missing key falls back to an empty array, which shows no rows.
        shoes = Gson().fromJson(PreferencesUtilCache.getString("today_filter_shoes_list", "[]"), JsonArray::class.java)
        initView()
    }

    private fun initView() {
        listView.removeAllViews()
        shoes.forEachIndexed { index, item ->
            val view = LayoutInflater.from(this).inflate(R.layout.today_shield_shoes_item, listView, false)
            view.findViewById<TextView>(R.id.item_title).text = item.asJsonObject.get("name").asString
            Glide.with(this).load(item.asJsonObject.get("url").asString).into(view.findViewById<ImageView>(R.id.item_image))
            view.clickWithTrigger {
                // The captured index is still right, because every removal is followed by a full
                // rebuild that captures fresh indices.
                shoes.remove(index)
                // Saves the ids joined by commas. Example: with products 12 and 40 left this saves
                // 12,40, and an empty array saves an empty string.
                PreferencesUtilCache.saveValue("today_filter_shoes", shoes.joinToString(",") { it.asJsonObject.get("id").asString })
                PreferencesUtilCache.saveValue("today_filter_shoes_list", Gson().toJson(shoes))
                setResult(3)
                initView()
            }
            listView.addView(view)
        }
    }
}
