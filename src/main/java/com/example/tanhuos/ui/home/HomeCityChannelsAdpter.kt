/*
 * Binds one city's sale channels from a JSON array and lets each be added to the device calendar.
 * A tap on a row not yet reminded opens the calendar's insert screen. It also appends the row's
 * hash_id to a comma list in PreferencesUtilCache and sets is_remind on the in-memory item, so the
 * row redraws as reminded. A tap on a reminded row only shows a toast.
 */
package com.example.tanhuos.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray

/** The sale channels of one city sales row, 96dp each, with a calendar remind button. */
class HomeCityChannelsAdpter(private val channels: JsonArray, private val context: Context) : RecyclerView.Adapter<HomeCityChannelsAdpter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.home_city_channel_item, parent, false))

    override fun getItemCount() = channels.size()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = channels[position].asJsonObject
        val time = item["public_time"].asString
        holder.name.text = item["channel_name"].asString
        holder.type.text = item["sale_type_name"].asString
        holder.time.text = ToolUtil.timeToNow(time)
        val reminded = item["is_remind"].asBoolean
        holder.remind.text = if (reminded) "已提醒" else "提醒"
        holder.remind.setTextColor(context.getColor(if (reminded) R.color.RedColor else R.color.GraryTooHeavyColor))
        holder.remind.clickWithTrigger {
            // is_remind is read from the item at tap time rather than from the bound value, so a
            // second tap after the local update already takes this branch.
            if (item["is_remind"].asBoolean) {
                ToolUtil.makeToast(context, "已添加至提醒事项").show()
                return@clickWithTrigger
            }
            // calendar event starts 15 minutes before the sale
            context.startActivity(Intent(Intent.ACTION_INSERT)
                .setData(Uri.parse("content://com.android.calendar/events"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ToolUtil.stringToTime(time) - 15 * 60 * 1000)
                .putExtra(CalendarContract.Events.TITLE, item["product_name"].asString + '\n' + time.substring(5, 16).replace("T", " ") + '\n' + item["sale_type_name"].asString))
            val obj = PreferencesUtilCache.getString("add_calendar_remind")
            // The cache holds hash_ids joined by commas: an empty value becomes h1, and h1 then
            // becomes h1,h2.
            PreferencesUtilCache.saveValue("add_calendar_remind", (if (obj.isNotEmpty()) "$obj," else "") + item["hash_id"].asString)
            item.addProperty("is_remind", true)
            notifyItemChanged(position)
        }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.home_channel_name)
        val type: TextView = v.findViewById(R.id.home_channel_type)
        val time: TextView = v.findViewById(R.id.home_channel_time)
        val remind: TextView = v.findViewById(R.id.home_channel_remind)
    }
}
