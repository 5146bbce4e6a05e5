/*
 * Grid adapter for product types. setData puts a synthetic entry with id "" and name "全部" in front
 * of the given types, and a tap on any row passes its id and name to the listener from
 * setItemListener.
 */
package com.example.tanhuos.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The product-type grid of the spike filter dialog: "全部" (id "") first, then the given types. */
class SpikeDialogAdapter(private val context: BaseActivity) :
    RecyclerView.Adapter<SpikeDialogAdapter.ViewHold>() {

    private val listData = ArrayList<JsonElement>()

    /**
     * The listener starts as a no-op, so taps before setItemListener do nothing.
     */
    private var itemListener: (String, String) -> Unit = { _: String, _: String -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHold {
        return ViewHold(
            LayoutInflater.from(context).inflate(R.layout.spike_dialog_item, parent, false) as TextView
        )
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: ViewHold, position: Int) {
        val itemObj = listData[position].asJsonObject
        holder.name_view.text = itemObj["name"].asString
        holder.name_view.clickWithTrigger {
            itemListener.invoke(itemObj["id"].asString, itemObj["name"].asString)
        }
    }

    inner class ViewHold(val name_view: TextView) : RecyclerView.ViewHolder(name_view)

    fun setData(data: List<JsonElement>) {
        listData.clear()
        /**
         * With 3 types the grid has 4 rows, and row 0 reports ("", "全部").
         */
        listData.add(JsonObject().apply {
            addProperty("id", "")
            addProperty("name", "全部")
        })
        listData.addAll(data)
        notifyDataSetChanged()
    }

    fun setItemListener(cb: (String, String) -> Unit) {
        this.itemListener = cb
    }
}
