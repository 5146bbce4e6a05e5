/*
 * Shows recommended products in a two-column grid, where the first item takes a full row, loading
 * 10 items per page from /dynamics/recommend_product. The first load and pull-to-refresh both
 * fetch page 1, and load-more fetches the next page. getRecommend passes each result to the
 * adapter along with whether it is the first page.
 */
package com.example.tanhuos.ui.social

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.google.gson.JsonArray
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class GoodRecomActivity : BaseActivity() {

    private lateinit var recyclerview: RecyclerView
    private lateinit var adapter: GoodRecomAdpter
    private lateinit var gridLayoutManager: GridLayoutManager
    private var page = 1
    private lateinit var mRefreshLayout:SmartRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_good_recom)
        gridLayoutManager = GridLayoutManager(this, 2)
        gridLayoutManager.orientation = GridLayoutManager.VERTICAL
        // The first item spans the full width
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) 2 else 1
            }
        }
        recyclerview = findViewById(R.id.recom_list)
        recyclerview.layoutManager = gridLayoutManager
        // The adapter starts empty, and rows arrive through reload in getRecommend.
        adapter = GoodRecomAdpter(this, JsonArray())
        recyclerview.adapter = adapter
        mRefreshLayout = findViewById(R.id.recom_refresh)
        // Resetting to page 1 makes the next reload receive true for its first-page flag.
        mRefreshLayout.setOnRefreshListener {
            page = 1
            getRecommend()
        }
        mRefreshLayout.setOnLoadMoreListener {
            // Page increments before the request, so the request carries the next page number; a
            // failed request steps it back, so the next load-more asks for the same page again.
            page++
            getRecommend()
        }
        getRecommend()
    }

    fun getRecommend(){
        HttpHelps.get().getJsonObject("/dynamics/recommend_product", hashMapOf("page_size" to "10", "page_num" to page.toString()), false)
            .success {
                // The second argument is true only for page 1, as after a refresh, and false for
                // each later page.
                adapter.reload(it.get("data").asJsonArray, page == 1)
                // Both finish calls run whichever gesture started the request, because this one
                // method serves both refresh and load-more.
                mRefreshLayout.finishRefresh()
                mRefreshLayout.finishLoadMore()
            }.error {
                GoodRecomRecommendError(it)
                // The guard keeps page at 1 or above: a failed first load stays on page 1, while a
                // failed load of page 3 drops back to 2.
                if (page > 1) page--
                mRefreshLayout.finishRefresh(false)
                mRefreshLayout.finishLoadMore(false)
            }
            .setLifecycle(this)
    }
}
