/*
 * Pages through the radar monitor log. onCreate wires the back button, the list and the load-more
 * footer, then fetches page 1, and every load-more fetches the next page. The page counter is the
 * state both paths share, and it advances only when the success callback runs, so a request that
 * never succeeds leaves the next attempt on the same page.
 */
package com.example.tanhuos.ui.radar

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * The radar monitor log, newest first, 20 per page.
 */
class RadarLogsActivity : BaseActivity() {
    private lateinit var mRefreshLayout: SmartRefreshLayout
    private val listAdapter = RadarListAdapter(R.layout.radar_log_item)
    /**
     * The next page to request, counted from 1; page 1 replaces the adapter's rows and later pages
     * append to them.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radar_logs)
        findViewById<ImageView>(R.id.radar_logs_back).clickWithTrigger { finish() }
        findViewById<RecyclerView>(R.id.radar_logs_list).apply {
            layoutManager = LinearLayoutManager(this@RadarLogsActivity)
            adapter = listAdapter
        }
        mRefreshLayout = findViewById(R.id.radar_logs_refresh)
        // Pull-to-refresh is off, so loading more is the only way through the pages.
        mRefreshLayout.setEnableRefresh(false)
        mRefreshLayout.setOnLoadMoreListener { loadData() }
        loadData()
    }

    private fun loadData() {
        HttpHelps.get().getJsonObject("/radar/monitor/log", hashMapOf("page_num" to page.toString(), "page_size" to "20"))
            .success {
                val data = it["data"].asJsonArray
                listAdapter.reload(data, page == 1)
                mRefreshLayout.finishLoadMore()
                // A full page of 20 keeps load-more on, and a shorter one, including an empty
                // array, turns it off. Example: 45 rows come as pages of 20, 20 and 5, and
                // load-more stops after the third.
                mRefreshLayout.setEnableLoadMore(data.size() >= 20)
                page++
            }
            .setLifecycle(this)
    }
}
