/*
 * Lists every radar channel under its group header and lets the user book or unbook each one.
 * onCreate flattens the grouped answer into dataList, which the inner adapter reads by position.
 * book sends the opposite of a row's is_book. Only after the backend accepts it does book flip the
 * local copy, redraw that row and set changed, which finish reads.
 */
package com.example.tanhuos.ui.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.google.gson.JsonObject

/**
 * Every radar channel, grouped, each with a book toggle that is saved on the backend at once. When
 * anything was toggled, leaving posts CHANNEL_LIST_CHANGE so the drawer reloads.
 */
class ChannelActivity : BaseActivity() {
    /** Group rows (they hold "infos") each followed by their channels. */
    private val dataList = ArrayList<JsonObject>()
    private val listAdapter = ChannelAdapter()
    /**
     * Any accepted toggle sets this, so booking and then unbooking the same channel still counts
     * as a change.
     */
    private var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        findViewById<ImageView>(R.id.channel_back).clickWithTrigger { finish() }
        findViewById<RecyclerView>(R.id.channel_list).apply {
            layoutManager = LinearLayoutManager(this@ChannelActivity)
            adapter = listAdapter
        }
        HttpHelps.get().getJsonObject("/radar/channel").success {
            // Each group is kept whole, infos included, so has("infos") later marks it as a
            // header; groups of 3 and 2 channels give 7 rows, with headers at positions 0 and 4.
            it["data"].asJsonArray.forEach { group ->
                dataList.add(group.asJsonObject)
                group.asJsonObject["infos"].asJsonArray.forEach { info -> dataList.add(info.asJsonObject) }
            }
            listAdapter.notifyDataSetChanged()
        }.setLifecycle(this)
    }

    /**
     * Because the post sits in finish, it happens only when the screen closes through finish, as
     * the back icon does.
     */
    override fun finish() {
        if (changed) {
            EventBusUtils.post(EventCode.CHANNEL_LIST_CHANGE)
        }
        super.finish()
    }

    private fun book(position: Int) {
        val info = dataList[position]
        // The request asks for the opposite of the shown state. The row keeps its old state until
        // success arrives, and a failure leaves it unchanged after the toast.
        val isBook = !info["is_book"].asBoolean
        HttpHelps.get().putJsonObject("/radar/channel/book", mapOf("radar_id" to info["radar_id"].asString, "is_book" to isBook))
            .success {
                info.addProperty("is_book", isBook)
                changed = true
                listAdapter.notifyItemChanged(position)
            }.setLifecycle(this)
    }

    inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * 0 is a group header and 1 a channel row; onCreateViewHolder picks the layout by the same
         * numbers.
         */
        override fun getItemViewType(position: Int): Int = if (dataList[position].has("infos")) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 0) R.layout.radar_channel_group else R.layout.channel_item
            return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = dataList[position]
            val view = holder.itemView
            if (holder.itemViewType == 0) {
                view.findViewById<TextView>(R.id.radar_channel_group_title).text = item["channel_name"].asString
                view.findViewById<View>(R.id.radar_channel_group_icon).visibility = View.GONE
                view.findViewById<View>(R.id.radar_channel_group_allow).visibility = View.GONE
                // Headers hide their icon and allow views and get no click handler.
                return
            }
            view.findViewById<TextView>(R.id.channel_item_name).text = item["name"].asString
            view.findViewById<TextView>(R.id.channel_item_intro).text = item["introduction"].asString
            view.findViewById<TextView>(R.id.channel_item_book).apply {
                val isBook = item["is_book"].asBoolean
                text = if (isBook) "已订阅" else "订阅"
                setBackgroundResource(if (isBook) R.drawable.radio_22_bg_tabbar else R.drawable.radio_22_bg_black)
                // adapterPosition is read at click time, so the toggle targets the row's current
                // position rather than the one it was bound at.
                clickWithTrigger { book(holder.adapterPosition) }
            }
        }

        override fun getItemCount(): Int = dataList.size
    }
}
