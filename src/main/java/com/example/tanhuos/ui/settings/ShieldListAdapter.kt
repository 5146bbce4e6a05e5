/*
 * Holds the shield keyword rows in a local list that addData fills and refresh empties. Each row's
 * delete button sends a DELETE with that row's id and, once it succeeds, removes the row by
 * finding it again. getItemCount reads only this list, so every change to it is followed by the
 * matching notify call.
 */
package com.example.tanhuos.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.JsonObject

/**
 * The shielded keywords; each row's delete button removes its keyword on the backend.
 */
class ShieldListAdapter(private val context: ShieldListActivity) : RecyclerView.Adapter<ShieldListAdapter.ViewHolder>() {
    private val listData = ArrayList<JsonObject>()

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = mView.findViewById(R.id.shield_item_name)
        val deleteBtn: View = mView.findViewById(R.id.shield_item_delete)
    }

    fun addData(list: List<JsonObject>) {
        val start = listData.size
        listData.addAll(list)
        // Only the new tail is announced; an empty list gives a range of size 0.
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Drops every row at once, so a full reload has to add the new rows afterwards.
     */
    fun refresh() {
        listData.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.shield_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        holder.nameView.text = item.get("keyword").asString
        holder.deleteBtn.clickWithTrigger {
            HttpHelps.get().delete("/radar/shield", hashMapOf("id" to item.get("id").asString))
                .success {
                    // The row is looked up by object when the answer comes back rather than taken
                    // from the bound position, because rows may have shifted or been cleared while
                    // the request was out; -1 means it is already gone.
                    val index = listData.indexOf(item)
                    if (index >= 0) {
                        listData.removeAt(index)
                        notifyItemRemoved(index)
                    }
                    // Once the last keyword is removed, the screen is told to show its empty
                    // state.
                    if (listData.isEmpty()) context.setNoData()
                }
                .setLifecycle(context)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
