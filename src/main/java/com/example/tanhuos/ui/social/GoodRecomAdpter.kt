/*
 * Binds a Gson JsonArray of goods straight to a list, one row per element, with the name, the
 * price and a Glide-loaded image. reload either swaps the array or appends to it, then redraws
 * everything. getItemCount reads the array's size, so it always matches what onBindViewHolder
 * indexes.
 */
package com.example.tanhuos.ui.social

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.google.gson.JsonArray

/**
 * Recommended goods; a tap opens the goods' detail.
 */
class GoodRecomAdpter(private val context: Context, private var list: JsonArray) : RecyclerView.Adapter<GoodRecomAdpter.ViewHolder>() {

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: ImageView = mView.findViewById(R.id.recom_item_image)
        val nameView: TextView = mView.findViewById(R.id.recom_item_name)
        val priceView: TextView = mView.findViewById(R.id.recom_item_price)
    }

    /** Replaces the items when clear, else appends them. */
    fun reload(items: JsonArray, clear: Boolean) {
        // When clear is true, the caller's array is adopted as it is; otherwise its items are
        // added to the current array. Example: 10 rows and a reload of 10 with clear false give
        // 20.
        if (clear) list = items else list.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.good_recom_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every element must be an object with name, price, img_url and goods_code; reading a
        // missing key fails.
        val item = list[position].asJsonObject
        holder.nameView.text = item.get("name").asString
        holder.priceView.text = "¥${item.get("price").asString}"
        Glide.with(context).load(item.get("img_url").asString).into(holder.imageView)
        holder.itemView.clickWithTrigger {
            // The goods code goes to the detail screen under the goods_code extra.
            context.startActivity(Intent(context, GoodsDetailActivity::class.java).putExtra("goods_code", item.get("goods_code").asString))
        }
    }

    override fun getItemCount(): Int {
        return list.size()
    }
}
