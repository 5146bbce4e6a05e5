/*
 * Hosts the filter grid and a button that opens TodayShieldShoes, keeping that button and the grid
 * in step with the cached comma-separated id list. The adapter calls setResult and
 * changeDeleteStatus after each tap. onActivityResult applies the cache back to the shared product
 * list when the shield screen reports a change.
 */
package com.example.tanhuos.ui.today

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtilCache

class TodayFilterProductActivity: BaseActivity() {
    private lateinit var listView: RecyclerView
    private lateinit var deleteBtn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_filter_porduct)

        deleteBtn = findViewById(R.id.shield_delete_btn)
        listView = findViewById(R.id.list_view)

        val listAdapter = TodayFilterAdapter(this)
        listView.layoutManager = GridLayoutManager(this,4)

        listView.adapter = listAdapter
        (listView.itemAnimator!!).changeDuration = 0

        changeDeleteStatus()

        deleteBtn.clickWithTrigger {
            startActivityForResult(Intent(this, TodayShieldShoes::class.java), 2)
        }
    }

    fun changeDeleteStatus() {
        if (PreferencesUtilCache.getString("today_filter_shoes").isNotEmpty()) {
            deleteBtn.visibility = View.VISIBLE
        } else {
            deleteBtn.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result 3 from request 2 means the cached ids changed, so each product's selected flag is
        // set again from whether its id is in that list.
        if (requestCode == 2 && resultCode == 3) {
            val filterShoes = PreferencesUtilCache.getString("today_filter_shoes")
            // An empty cache gives an empty list, because splitting an empty string would give one
            // empty id.
            val filterShoesArr = if (filterShoes.isEmpty()) emptyList()
                    else filterShoes.split(",")
            TodayListActivity.productList.forEach {
                it.asJsonObject.addProperty("selected",
                        filterShoesArr.contains(it.asJsonObject.get("id").asString))
            }

            changeDeleteStatus()

            listView.adapter?.notifyDataSetChanged()
            // Passes result 2 on to this screen's caller, as the adapter does after a tap.
            setResult(2)
        }
    }
}
