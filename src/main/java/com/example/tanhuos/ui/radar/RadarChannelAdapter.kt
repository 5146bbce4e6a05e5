/*
 * Flattens radar channels into one RecyclerView list: each channel becomes a group row followed by
 * its info entries as child rows, and every row is a JsonObject in dataList. setData builds these
 * rows and restores each group's expand state from the "channel_expand" preference.
 * getItemViewType reads "is_group" to pick the group or child layout. Tapping a group flips
 * "expend" on it and on the children after it, and collapsed children are bound at zero height
 * rather than removed. The selected child is tracked by its radar_id string in selectChild, and
 * callers receive taps through the two listener setters.
 */
package com.example.tanhuos.ui.radar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

class RadarChannelAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat row list in display order; a group's children are the entries after it up to the next
     * group row.
     */
    var dataList: ArrayList<JsonObject> = ArrayList()
    /**
     * "-1" means no single child is selected; isAll parses this with toInt, so ids passed to
     * setSelected must be numeric strings.
     */
    private var selectChild = "-1"
    private var childListener : (info: JsonObject) -> Unit = {}
    private var groupListener : () -> Unit = {}

    fun setSelected(id : String){
        this.selectChild = id
        notifyDataSetChanged()
    }

    fun isAll() : Boolean{
        return this.selectChild.toInt() == -1
    }

    /**
     * Position 0 returns one single-element list per child row that is clickable and whose
     * radar_id is not "-1". Any other position returns one list of [radar_id, name] for that row,
     * which must be a child row because group rows have neither key. Example: rows [group, child
     * "5" clickable, child "-1", child "7" not clickable] at position 0 give [["5"]].
     */
    fun getAllChannel(position: Int) : ArrayList<ArrayList<String>>{
        val arrayList : ArrayList<ArrayList<String>> = ArrayList()
        if(position == 0){
            for(item in dataList){
                if(item["is_group"].asBoolean)continue
                if(item["radar_id"].asString == "-1")continue
                if(!item["is_click"].asBoolean)continue
                arrayList.add(arrayListOf(item["radar_id"].asString))
            }
        }else{
            arrayList.add(arrayListOf(dataList[position]["radar_id"].asString,dataList[position]["name"].asString))
        }
        return arrayList
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(radarChannelListData: RadarChannelListData) {
        dataList.clear()
        // The preference holds a JSON array of channel names that were expanded; the "[]" default
        // leaves every group collapsed.
        val expandList : List<String> = Gson().fromJson(PreferencesUtil.getString("channel_expand", "[]"), List::class.java) as List<String>
        for (channel in radarChannelListData) {
            val group = JsonObject()
            group.addProperty("img_url",channel.img_url)
            group.addProperty("channel_name",channel.channel_name)
            group.addProperty("expend",expandList.contains(channel.channel_name))
            group.addProperty("is_group",true)
            dataList.add(group)
            for(info in channel.infos){
                val child = JsonObject()
                child.addProperty("name",info.name)
                child.addProperty("area_id",info.area_id)
                child.addProperty("img_url",info.img_url)
                child.addProperty("introduction",info.introduction)
                child.addProperty("is_book",info.is_book)
                child.addProperty("is_click",info.is_click)
                child.addProperty("is_show",info.is_show)
                child.addProperty("label",info.label)
                child.addProperty("radar_id",info.radar_id)
                // Children take the same expand flag as their group, so a group and its rows start
                // out in step.
                child.addProperty("expend",expandList.contains(channel.channel_name))
                child.addProperty("is_group",false)
                dataList.add(child)
            }
            // Set after the loop, once the child count is known; the group click uses it to size
            // its refresh range.
            group.addProperty("child_num",channel.infos.size)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 is a group row and any other type is a child row, matching getItemViewType.
        return if(viewType == 0){
            val view = LayoutInflater.from(context).inflate(R.layout.radar_channel_group,parent,false)
            GroupViewHolder(view)
        }else{
            val view = LayoutInflater.from(context).inflate(R.layout.radar_channel_item, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder.itemViewType == 0){
            val groupHolder = holder as GroupViewHolder
            if(dataList[position]["img_url"].asString.isNotEmpty()){
                groupHolder.imageView.visibility = View.VISIBLE
                Glide.with(context).load(dataList[position]["img_url"].asString).into(groupHolder.imageView)
            }else{
                groupHolder.imageView.visibility = View.GONE
            }

            // The arrow turns 90 degrees while the group is expanded.
            if(dataList[position]["expend"].asBoolean){
                groupHolder.arrowIcon.rotation = 90f
            }else{
                groupHolder.arrowIcon.rotation = 0f
            }

            groupHolder.nameView.text = dataList[position]["channel_name"].asString
            // Toggle the group and apply its expand state to the children up to the next group
            groupHolder.itemView.clickWithTrigger {
                dataList[position].addProperty("expend",!dataList[position]["expend"].asBoolean)
                for(i in position+1 until dataList.size){
                    if(dataList[i]["is_group"].asBoolean)break
                    dataList[i].addProperty("expend",dataList[position]["expend"].asBoolean)
                }
                // Refreshes the group and its children, e.g. a group at position 3 with child_num
                // 4 refreshes rows 3 through 7.
                notifyItemRangeChanged(position,dataList[position]["child_num"].asInt + 1)
                groupListener()
            }
        }else{
            val childHolder = holder as ViewHolder
            childHolder.nameView.text = dataList[position]["name"].asString
            // The label is a JSON string holding "name" and "color"; the null check comes first so
            // asString is only read on a real value.
            if(!dataList[position]["label"].isJsonNull && dataList[position]["label"].asString.isNotEmpty()) {
                val info = Gson().fromJson(dataList[position]["label"].asString, JsonObject::class.java)
                childHolder.statusView.text = info["name"].asString
                childHolder.statusView.visibility = View.VISIBLE
                childHolder.statusView.setTextColor(Color.parseColor(info["color"].asString))
            }else{
                childHolder.statusView.visibility = View.GONE
            }
            // Rows with is_show false stay listed but are drawn at half opacity.
            if(dataList[position]["is_show"].asBoolean){
                childHolder.nameView.alpha = 1f
            }else{
                childHolder.nameView.alpha = 0.5f
            }

            // The selected child gets white text on its label's color, or on red when it has no
            // label.
            if(dataList[position]["radar_id"].asString == selectChild){
                childHolder.nameView.setTextColor(context.getColor(R.color.WhiteColor))
                if(!dataList[position]["label"].isJsonNull && dataList[position]["label"].asString.isNotEmpty()) {
                    val info = Gson().fromJson(dataList[position]["label"].asString, JsonObject::class.java)
                    childHolder.statusView.setTextColor(context.getColor(R.color.WhiteColor))
                    holder.itemView.setBackgroundColor(Color.parseColor(info["color"].asString))
                }else{
                    holder.itemView.setBackgroundColor(context.getColor(R.color.RedColor))
                }
            }else{
                // Both colors are reset on the unselected path because recycled holders may still
                // carry the selected styling.
                childHolder.nameView.setTextColor(context.getColor(R.color.GraryHeavyColor))
                holder.itemView.setBackgroundColor(context.getColor(R.color.transparent))
            }

            // Collapsed children are hidden by giving them zero height
            if(dataList[position]["expend"].asBoolean){
                (holder.itemView.layoutParams as RecyclerView.LayoutParams).height = ToolUtil.dip2px(36f)
                // Assigning layoutParams back makes the view request a new layout, so the changed
                // height takes effect.
                holder.itemView.layoutParams = holder.itemView.layoutParams
            }else{
                (holder.itemView.layoutParams as RecyclerView.LayoutParams).height = 0
                holder.itemView.layoutParams = holder.itemView.layoutParams
            }

            holder.itemView.clickWithTrigger {
                // Passes the row's own JsonObject, not a copy, so the listener sees the current
                // stored values.
                childListener(dataList[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Group rows map to type 0 and child rows to type 1.
        return if(dataList[position]["is_group"].asBoolean)0 else 1
    }

    /**
     * Replaces the no-op default; only the most recently set callback is called.
     */
    fun setOnChildClickListener(cb : (info : JsonObject) -> Unit){
        childListener = cb
    }

    fun setGroupClickListener(cb : () -> Unit){
        groupListener = cb
    }

    /**
     * Holds the name and status-label views for a child row.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = mView.findViewById(R.id.radar_channel_item)
        val statusView: TextView = mView.findViewById(R.id.radar_channel_item_status)
    }

    /**
     * Holds the icon, title and expand arrow for a group row.
     */
    inner class GroupViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageView: ImageView = mView.findViewById(R.id.radar_channel_group_icon)
        val nameView: TextView = mView.findViewById(R.id.radar_channel_group_title)
        val arrowIcon: View = mView.findViewById(R.id.radar_channel_group_allow)
    }
}
