/*
 * Radar tab that lists the entries of the channels MainActivity sends in CHANGE_RADAR_CHANNEL, 20
 * at a time through a SmartRefreshLayout, and a row adapter that binds fields by view tag. A new
 * channel set or a pull-to-refresh resets page to 1. Every successful load replaces or appends
 * rows and advances page, and load-more stays on only while full pages come back. Leaving the top
 * of the list, and coming back to it, posts RADAR_SCROLL_STATUS.
 */
package com.example.tanhuos.ui.radar

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.MainActivity
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.google.gson.JsonArray
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * The radar tab: the entries of the channels chosen in MainActivity's drawer, 20 per page.
 */
class RadarFragment : BaseFragment() {
    private lateinit var titleView: TextView
    private lateinit var mRefreshLayout: SmartRefreshLayout
    private val listAdapter = RadarListAdapter(R.layout.radar_list_item)
    /** The [radar_id, name] pairs of the last CHANGE_RADAR_CHANNEL. */
    private var channels = ArrayList<ArrayList<String>>()
    /** One pair with a name is a single channel; the overview sends bare [radar_id] lists. */
    private val title get() = if (channels.size == 1 && channels[0].size > 1) channels[0][1] else "全部频道"
    /**
     * The next page to request; success increments it, so after page 1 arrives a load-more asks
     * for page 2.
     */
    private var page = 1
    /**
     * Holds whether the list was away from the top at the last check of canScrollVertically(-1).
     */
    private var scrolled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MainActivity loads the drawer's channels on this, and then sends the channels to list.
        EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_radar, container, false)
        titleView = root.findViewById(R.id.radar_title)
        titleView.text = title
        root.findViewById<View>(R.id.radar_channel_button).clickWithTrigger {
            (activity as MainActivity).mDrawer?.openDrawer(Gravity.END)
        }
        mRefreshLayout = root.findViewById(R.id.radar_refresh)
        // Pull-to-refresh restarts at page 1, while load-more reuses the current page value.
        mRefreshLayout.setOnRefreshListener {
            page = 1
            loadData()
        }
        mRefreshLayout.setOnLoadMoreListener { loadData() }
        root.findViewById<RecyclerView>(R.id.radar_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Posted only when the list leaves the top or comes back to it.
                    if (recyclerView.canScrollVertically(-1) != scrolled) {
                        scrolled = !scrolled
                        EventBusUtils.post(EventCode.RADAR_SCROLL_STATUS, scrolled)
                    }
                }
            })
        }
        return root
    }

    private fun loadData() {
        // radar_ids joins the first element of each pair, so [["12","A"],["15","B"]] sends 12,15.
        HttpHelps.get().getJsonObject("/radar/list", hashMapOf("radar_ids" to channels.joinToString(",") { it[0] },
            "page_num" to page.toString(), "page_size" to "20"))
            .success {
                val data = it["data"].asJsonArray
                // Page 1 replaces the rows; later pages append to them.
                listAdapter.reload(data, page == 1)
                mRefreshLayout.finishRefresh()
                mRefreshLayout.finishLoadMore()
                // A full page of 20 keeps load-more on. A short one, such as 7, turns it off until
                // the next refresh or channel change brings back a full page.
                mRefreshLayout.setEnableLoadMore(data.size() >= 20)
                page++
            }
            .setLifecycle(this)
    }

    override fun isRegisteredEventBus(): Boolean {
        return true
    }

    @Suppress("UNCHECKED_CAST")
    override fun onMessage(event: EventMessage) {
        if (event.code == EventCode.CHANGE_RADAR_CHANNEL) {
            // The event's data is taken as a list of string lists without a check; the pairs feed
            // both the title and radar_ids.
            channels = event.data as ArrayList<ArrayList<String>>
            titleView.text = title
            page = 1
            loadData()
        }
    }
}

/**
 * Rows of JSON objects; each row layout holds TextViews whose tags name the field they show.
 */
class RadarListAdapter(private val layout: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = JsonArray()

    /**
     * When clear is true, a new empty array is swapped in before appending, then the whole list
     * redraws.
     */
    fun reload(list: JsonArray, clear: Boolean) {
        if (clear) items = JsonArray()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position].asJsonObject
        (holder.itemView as ViewGroup).let { row ->
            for (i in 0 until row.childCount) {
                val view = row.getChildAt(i)
                // Only the row's direct children are scanned. A TextView tagged title shows the
                // item's title field, and a missing field shows an empty string.
                if (view is TextView && view.tag != null) view.text = item[view.tag as String]?.asString ?: ""
            }
        }
    }

    override fun getItemCount(): Int = items.size()
}
