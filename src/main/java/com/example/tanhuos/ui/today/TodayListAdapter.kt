/*
 * Binds a RecyclerView list of JSON rows in three kinds: plain header rows, channel rows with a
 * check box and a countdown ring, and product rows with a calendar reminder button. The row kind
 * comes from which keys each object holds. Loading and empty states each show one placeholder row.
 * Rows marked finished are kept as keys in memory and as timestamped entries in preferences, and
 * initData is meant to run before binding so earlier marks show as checked. Toggling a channel
 * check box saves the change and redraws that channel's block of rows.
 */
package com.example.tanhuos.ui.today

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.view.CircularProgressView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Holds the row objects, the finished keys, and the JSON array written back to preferences; the
 * in-memory key list and the saved array are changed together, so they list the same keys.
 */
class TodayListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows in display order; a position passed to onBindViewHolder indexes straight into this
     * list.
     */
    private val listData = ArrayList<JsonObject>()
    /**
     * Keys marked finished. Channel rows look up their "key" here and product rows look up their
     * "pid".
     */
    private val mFinishedKeys = ArrayList<String>()
    /**
     * Entries of the form {"t": mark time in ms, "k": key}, serialized in full to
     * "today_buy_finish" on each toggle.
     */
    private val saveFinishedKeys = JsonArray()
    private val saveCalendarKeys = JsonArray()

    /**
     * Starts true, so the list shows only the loading row until a caller sets this to false and
     * gives the adapter data.
     */
    var isLoading :Boolean = true

    /**
     * Adds to the current lists rather than replacing them, so calling it twice duplicates the
     * kept marks.
     */
    fun initData() {
        val saved = PreferencesUtilCache.getString("today_buy_finish","[]")
        val finishedMarks = Gson().fromJson(saved,JsonArray::class.java)

        // only keep finished marks from the last 7 days
        finishedMarks.forEach {
            // 604800000 ms is 7 × 24 × 3600 × 1000. An entry marked 8 days ago fails the test and
            // is dropped from memory, and from preferences at the next save.
            val t1 = System.currentTimeMillis()
            val t2 = it.asJsonObject["t"].asLong
            if (t1 - t2 < 604800000) {
                mFinishedKeys.add(it.asJsonObject["k"].asString)
                saveFinishedKeys.add(it)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // View types come from getItemViewType: 0 header, 1 channel, 2 product, 3 empty.
        when (viewType) {
            0 -> {
                val categoryView = LayoutInflater.from(context).inflate(R.layout.today_text_item,parent,false)
                return TextHolder(categoryView)
            }
            1 -> {
                val categoryView = LayoutInflater.from(context).inflate(R.layout.today_group_item,parent,false)
                return GroupHolder(categoryView)
            }
            2 -> {
                val categoryView = LayoutInflater.from(context).inflate(R.layout.today_product_item,parent,false)
                return ItemViewHolder(categoryView)
            }
            3 -> {
                val categoryView = LayoutInflater.from(context).inflate(R.layout.today_no_data,parent,false)
                return NoDataHolder(categoryView)
            }
        }

        // Any other type, in practice 4 while loading, gets the loading layout wrapped in the same
        // holder class as the empty row.
        val categoryView = LayoutInflater.from(context).inflate(R.layout.today_list_loading_view,parent,false)

        return NoDataHolder(categoryView)
    }


    @SuppressLint("StringFormatInvalid", "ClickableViewAccessibility", "UseCompatTextViewDrawableApis")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> {
                (holder as TextHolder).textView.text = listData[position]["name"].asString
            }
            1 -> {

                (holder as GroupHolder).imageView.let {
                    Glide.with(context).load(listData[position]["channel_img_url"].asString).into(it)
                }
                holder.titleView.text = listData[position]["channel_name"].asString
                if (listData[position].has("is_future")) {
                    // Upcoming channels show characters 11 to 15 of public_time, which is the
                    // HH:mm part when the string is laid out as "yyyy-MM-dd HH:mm". The ring stays
                    // INVISIBLE so the row keeps its space.
                    holder.timeView.text = listData[position]["public_time"].asString.substring(11,16)
                    holder.item_progress.visibility = View.INVISIBLE
                } else {
                    // An empty expire_time means no countdown, so both the time text and the ring
                    // are removed with GONE.
                    if (listData[position]["expire_time"].asString.isEmpty()) {
                        holder.timeView.text = ""
                        holder.item_progress.visibility = View.GONE
                    } else {
                        // Spaces become "T" so the strings match the ISO-style form
                        // ToolUtil.stringToTime is given.
                        val beginTime = ToolUtil.stringToTime(listData[position]["public_time"].asString.replace(" ","T"))
                        val endTime = ToolUtil.stringToTime(listData[position]["expire_time"].asString.replace(" ","T"))

                        holder.timeView.text = ToolUtil.timeToNowFuture(listData[position]["expire_time"].asString)

                        holder.item_progress.visibility = View.VISIBLE
                        // Elapsed share of the sale window as a percentage. Example: begin 10:00,
                        // end 12:00, now 10:30 gives 30 / 120 × 100 = 25.
                        holder.item_progress.setProgress(((System.currentTimeMillis() - beginTime).toFloat() / (endTime - beginTime) * 100f).toInt())

                    }
                }
                holder.desView.text = listData[position]["sale_type_name"].asString
                if (listData[position].has("is_new")){
                    holder.newIcon.visibility = View.VISIBLE
                } else {
                    holder.newIcon.visibility = View.INVISIBLE
                }

                // Finished channels are greyed out in the tab-bar color. Otherwise the ring turns
                // red once more than 75 percent of the window has passed.
                if (mFinishedKeys.contains(listData[position]["key"].asString)) {
                    holder.checkBox.isChecked = true
                    holder.titleView.setTextColor(context.getColor(R.color.TabbarColor))
                    holder.desView.setTextColor(context.getColor(R.color.TabbarColor))
                    holder.timeView.setTextColor(context.getColor(R.color.TabbarColor))
                    holder.item_progress.setProgColor(R.color.TabbarColor)
                } else {
                    holder.checkBox.isChecked = false
                    holder.titleView.setTextColor(context.getColor(R.color.BlackColor))
                    holder.desView.setTextColor(context.getColor(R.color.BlackColor))
                    holder.timeView.setTextColor(context.getColor(R.color.BlackColor))

                    if (holder.item_progress.progress > 75){
                        holder.item_progress.setProgColor(R.color.RedColor)
                    } else {
                        holder.item_progress.setProgColor(R.color.TabbarColor)
                    }
                }
                // The listener is replaced on each bind, and isChecked is set above while the
                // previous listener may still be attached. The isPressed test lets only a real
                // user tap reach checkChange, not these programmatic changes. The position is
                // fixed when the row is bound.
                holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (buttonView.isPressed) {
                            checkChange(isChecked, position)
                        }
                    }
                })

                // A channel directly under a header gets no top margin and no divider. Any other
                // channel gets a 16dp top gap and a visible line. Assigning layoutParams back to
                // itself makes the view lay out again with the new margin.
                if (getItemViewType(position - 1) == 0) {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).setMargins(0,0,0,0)
                    holder.itemView.layoutParams = holder.itemView.layoutParams
                    holder.lineView.visibility = View.INVISIBLE
                } else {
                    (holder.itemView.layoutParams as RecyclerView.LayoutParams).setMargins(0, ToolUtil.dip2px(16f),0,0)
                    holder.itemView.layoutParams = holder.itemView.layoutParams
                    holder.lineView.visibility = View.VISIBLE
                }

            }
            2 -> {
                (holder as ItemViewHolder).imageView.let {
                    Glide.with(context).load(listData[position]["product_img"].asString).into(it)
                }
                holder.titleView.text = listData[position]["name"].asString

                // Product rows match the finished list by "pid", so a product turns grey when its
                // pid equals a finished channel key.
                if (!mFinishedKeys.contains(listData[position]["pid"].asString)) {
                    holder.titleView.setTextColor(context.getColor(R.color.BlackColor))
                } else {
                    holder.titleView.setTextColor(context.getColor(R.color.TabbarColor))
                }

                // The reminder controls show only for future products, and they use INVISIBLE so
                // every row keeps the same layout.
                if (listData[position]["is_future"].asBoolean) {
                    holder.remindIcon.visibility = View.VISIBLE
                    holder.remindText.visibility = View.VISIBLE
                    holder.remindView.visibility = View.VISIBLE
                } else {
                    holder.remindIcon.visibility = View.INVISIBLE
                    holder.remindText.visibility = View.INVISIBLE
                    holder.remindView.visibility = View.INVISIBLE
                }

                // Red marks a product that already has a reminder. The click handler below sets
                // the flag and the same tint once an event is requested.
                if (listData[position]["is_remind"].asBoolean) {
                     holder.remindIcon.setImageTintList(context.getColorStateList(R.color.RedColor))
                     holder.remindText.setTextColor(context.getColor(R.color.RedColor))
                } else {
                     holder.remindIcon.setImageTintList(context.getColorStateList(R.color.GraryTooHeavyColor))
                     holder.remindText.setTextColor(context.getColor(R.color.GraryTooHeavyColor))
                }

                holder.remindView.clickWithTrigger {
                    // If a reminder was already requested, the tap only shows a toast and opens no
                    // second calendar insert.
                    if (listData[position]["is_remind"].asBoolean) {
                        ToolUtil.makeToast(context,"已添加至提醒事项").show()
                    }else {
                        // The event title has three lines: the name, public_time from character 5
                        // to 15 (month, day and time for a "yyyy-MM-dd HH:mm" string), and the
                        // sale type. The description is the first link URL.
                        val title = "${listData[position]["name"].asString}" +'\n'+ "${listData[position]["public_time"].asString.substring(5,16)}" +'\n'+
                                "${listData[position]["sale_type_name"].asString}"
                        // calendar event starts 15 minutes before the sale
                        val startintent = Intent(Intent.ACTION_INSERT)
                            .setData(Uri.parse("content://com.android.calendar/events"))
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ToolUtil.stringToTime(listData[position]["public_time"].asString.replace(" ","T"))-15*60*1000)
                            .putExtra(CalendarContract.Events.TITLE, title)
                            .putExtra(CalendarContract.Events.DESCRIPTION, listData[position]["link_urls"].asJsonArray[0].asString)

                        context.startActivity(startintent)
                        // Keys are stored as one comma-separated string. The comma goes in only
                        // when something is already saved, so "" becomes "k1" and "k1" becomes
                        // "k1,k2".
                        val saved = PreferencesUtilCache.getString("add_calendar_remind")
                        var reminds = if (saved.isNotEmpty()) {
                            "$saved,"
                        } else {
                            saved
                        }
                        reminds += listData[position]["key"].asString
                        PreferencesUtilCache.saveValue("add_calendar_remind",reminds)
                        // Setting the flag on the row object keeps the red state and the toast
                        // path when the row is bound again.
                        listData[position].addProperty("is_remind", true)

                        holder.remindIcon.setImageTintList(context.getColorStateList(R.color.RedColor))
                        holder.remindText.setTextColor(context.getColor(R.color.RedColor))
                    }
                }
                // Tapping the row opens the target named by skip_class, passing only the first
                // link URL.
                holder.itemView.clickWithTrigger {
                    SkipUtil.skip(listData[position]["skip_class"].asString, listOf(listData[position]["link_urls"].asJsonArray[0].asString),context)
                }

            }
            4 -> {
                // The alpha animation is cleared and restarted each time the loading row is bound,
                // so it does not go on from an old state.
                holder.itemView.clearAnimation()
                holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.no_view_alpha))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun checkChange(isChecked: Boolean, position: Int) {
        if (isChecked) {
            // Keys are added without a duplicate check. On uncheck, remove takes out one matching
            // key, while removeAll takes out every saved entry with that key.
            mFinishedKeys.add(listData[position]["key"].asString)
            saveFinishedKeys.add(JsonObject().apply {
                // The timestamp lets initData drop this mark after 7 days.
                addProperty("t",System.currentTimeMillis())
                addProperty("k",listData[position]["key"].asString)
            })
        } else {
            mFinishedKeys.remove(listData[position]["key"].asString)
            saveFinishedKeys.removeAll {
                it.asJsonObject["k"].asString == listData[position]["key"].asString
            }
        }
        PreferencesUtilCache.saveValue("today_buy_finish",Gson().toJson(saveFinishedKeys))

        // This refreshes from the toggled channel row up to the next header or channel row, or
        // through the last row, so its product rows recolor. Example: position 3 with the next
        // "isChannel" at 7 gives notifyItemRangeChanged(3, 4), rows 3 to 6.
        for (i in position + 1 until listData.size) {
            if (listData[i].has("isChannel") || listData[i].has("isGroup") || i == listData.size -1) {
                notifyItemRangeChanged(position, i -position + if (i == listData.size -1) 1 else 0)
                break
            }
        }
    }

    override fun getItemCount(): Int {
        // Loading and empty states both report a single row, which getItemViewType turns into the
        // placeholder type.
        return if (isLoading || listData.size == 0) 1 else listData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The order matters: isLoading is checked before listData is indexed. This keeps the
            // single placeholder row from reading listData while loading or when it is empty.
            isLoading -> 4
            listData.size == 0 -> 3
            listData[position].has("isGroup") -> 0
            listData[position].has("isChannel") -> 1
            else -> 2
        }
    }

    /**
     * Replaces every row and redraws all of them. isLoading is not changed here, so it must be set
     * to false separately for the rows to show.
     */
    fun setData(data: ArrayList<JsonObject>) {
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }

    inner class TextHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * The header layout must have a TextView as the first child of its root ViewGroup.
         */
        val textView = (mView as ViewGroup).getChildAt(0) as TextView
    }

    inner class NoDataHolder(mView: View) : RecyclerView.ViewHolder(mView)

    inner class GroupHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * These IDs must exist in today_group_item; findViewById returning null would make the
         * cast fail when the holder is created.
         */
        val checkBox = mView.findViewById(R.id.item_checkbox) as CheckBox
        val imageView = mView.findViewById(R.id.item_image) as ImageView
        val titleView = mView.findViewById(R.id.item_title) as TextView
        val desView = mView.findViewById(R.id.item_des) as TextView
        val newIcon = mView.findViewById(R.id.item_new_icon) as View
        val item_progress = mView.findViewById(R.id.item_progress) as CircularProgressView
        val timeView = mView.findViewById(R.id.item_time) as TextView
        val lineView = mView.findViewById(R.id.line_view) as View
    }

    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Views from today_product_item. remindView is the clickable area, and remindIcon and
         * remindText only show its state.
         */
        val imageView = mView.findViewById(R.id.item_image) as ImageView
        val titleView = mView.findViewById(R.id.item_title) as TextView
        val remindIcon = mView.findViewById(R.id.item_remind_icon) as ImageView
        val remindText = mView.findViewById(R.id.item_remind_text) as TextView
        val remindView = mView.findViewById(R.id.item_remind_click) as View
    }
}
