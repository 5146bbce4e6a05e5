/*
 * Shows a mixed list of JSON entries in a RecyclerView. Entries with a "group" key render as a
 * header row showing a class time, and all other entries render as a product row with channel,
 * name, price, a time text and two Glide images. setData replaces the list and the display mode
 * together, then redraws every row, and the product row's time text depends on that mode. Tapping
 * a product row builds a web link and passes it, with a relative time, to the callback set by
 * setSkipListener. Tapping its image instead builds an app link and sends it straight to
 * SkipUtil.skip.
 */
package com.example.tanhuos.ui.home

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.SkipUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonElement

/**
 * The activity is used both to inflate rows and as the Glide and SkipUtil context.
 */
class SpikeListAdapter(private val context: BaseActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every element must be a JSON object, because both getItemViewType and onBindViewHolder call
     * asJsonObject on it.
     */
    val listData = ArrayList<JsonElement>()

    /**
     * This defaults to a no-op, so row taps do nothing until setSkipListener is called.
     */
    private var skipListener: (String, String) -> Unit = { _: String, _: String -> }


    /**
     * Mode for the product rows' time text. When it is 0, the rows show a relative publish time,
     * and any other value switches them to draw-window wording based on expire_time.
     */
    var type = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            ViewHold(
                LayoutInflater.from(context).inflate(R.layout.spike_list_item,parent,false)
            )
        } else {
            GroupHold(
                LayoutInflater.from(context).inflate(R.layout.spike_item_group,parent,false)
            )
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }


    /**
     * For example, {"group":..,"class_time":".."} gives 0 and a GroupHold, while a product object
     * gives 1 and a ViewHold.
     */
    override fun getItemViewType(position: Int): Int {
        val jsonObj = listData[position]
        return if (jsonObj.asJsonObject.has("group")) 0 else 1
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val jsonObj = listData[position]
        val itemObj = jsonObj.asJsonObject
        // The holder was created from the same view type, so the cast that follows matches it.
        if (holder.itemViewType == 0) {
            holder as GroupHold
            holder.time_hour.text = itemObj["class_time"].asString
        } else {
            holder as ViewHold
            holder.chanel_name.text = itemObj["channel_name"].asString
            holder.title_view.text = itemObj["product_name"].asString
            holder.money_text.text = itemObj["price"].asString
            // Each space is replaced with T to turn a space-separated date-time into the
            // T-separated form passed to ToolUtil.
            if (type == 0){
                holder.date_text.text = ToolUtil.timeToNow(itemObj["public_time"].asString.replace(" ","T"))
            }else {
                // Once expire_time has passed, the row shows a fixed ended text whatever the "ing"
                // flag says.
                if (ToolUtil.stringToTime(itemObj["expire_time"].asString.replace(" ","T")) < System.currentTimeMillis()){
                    holder.date_text.text = "抽签已结束"
                }else {
                    // When "ing" is absent, the row shows the time until public_time with a start
                    // suffix. When it is present, the row shows the time until expire_time with a
                    // deadline suffix.
                    if (!itemObj.has("ing")){
                        holder.date_text.text = "${ToolUtil.timeToNow(itemObj["public_time"].asString.replace(" ","T"))}开始"
                    }else {
                        holder.date_text.text = "${ToolUtil.timeToNow(itemObj["expire_time"].asString.replace(" ","T"))}截止"
                    }
                }
            }

            Glide.with(context)
                .load(itemObj["product_img_url"].asString)
                .into(holder.image_view)
            Glide.with(context)
                .load(itemObj["channel_img_url"].asString)
                .into(holder.channel_img)

            // The first entry of link_urls decides the target, and the callback receives the URL
            // and a relative public_time.
            holder.itemView.clickWithTrigger {
                val linkUrl = listData[position].asJsonObject["link_urls"].asJsonArray[0].asString
                if (linkUrl.contains("item_id")) {
                    val itemId = linkUrl.split("item_id=").last()
                    if (linkUrl.contains("m.tb")) {
                        "https://item.taobao.com/item.htm?id=$itemId".let {
                            skipListener.invoke(
                                it,
                                ToolUtil.timeToNow(itemObj["public_time"].asString)
                            )
                        }
                    } else if (linkUrl.contains("jd.com")) {
                        "https://item.m.jd.com/product/$itemId.html".let {
                            skipListener.invoke(
                                it,
                                ToolUtil.timeToNow(itemObj["public_time"].asString)
                            )
                        }
                    }
                } else {
                    // A link that is neither Taobao nor JD falls back to the second link_urls
                    // entry, so such entries need at least two links.
                    val link = if (linkUrl.contains("taobao") || linkUrl.contains("jd.com")) {
                        linkUrl
                    } else {
                        listData[position].asJsonObject["link_urls"].asJsonArray[1].asString
                    }
                    skipListener.invoke(link, ToolUtil.timeToNow(itemObj["public_time"].asString))
                }
            }
            // The image tap opens the app scheme directly through SkipUtil instead of going
            // through skipListener.
            holder.image_view.clickWithTrigger {
                val linkUrl = listData[position].asJsonObject["link_urls"].asJsonArray[0].asString
                if (linkUrl.contains("item_id")) {
                    if (linkUrl.contains("m.tb")) {
                        SkipUtil.skip(
                            "3",
                            listOf(
                                "tbopen://m.taobao.com/tbopen/index.html?h5Url=$linkUrl",
                            ),
                            context = context
                        )
                    } else if (linkUrl.contains("jd.com")) {
                        // This wraps the JD link in the openApp.jdMobile params JSON, for example
                        // params={"category":"jump",...,"url":"<link>"}.
                        val paramsUrl = StringBuilder()
                            .append("openApp.jdMobile://virtual?")
                            .append("params={\"category\":\"jump\",\"des\":\"m\",\"action\":\"to\",\"url\":\"")
                        paramsUrl.append(linkUrl)
                        paramsUrl.append("\"}")
                        // The quotes, braces and brackets in the whole string, including any
                        // inside the embedded link, are percent-encoded, so {" becomes %7B%22.
                        val finalUrl = paramsUrl.toString().replace("\"", "%22")
                            .replace("{", "%7B")
                            .replace("}", "%7D").replace("[", "%5B").replace("]", "%5D")
                        SkipUtil.skip("3", listOf(finalUrl, ""), context = context)
                    }
                } else {
                    SkipUtil.skip("3", listOf(linkUrl), context = context)
                }
            }
        }
    }

    inner class GroupHold(mView:View):RecyclerView.ViewHolder(mView){
        val time_text: TextView = mView.findViewById(R.id.time_text)
        val time_hour: TextView = mView.findViewById(R.id.time_hour)
        val time_minute: TextView = mView.findViewById(R.id.time_minute)
    }

    inner class ViewHold(mView: View) : RecyclerView.ViewHolder(mView) {
        val image_view: ImageView = mView.findViewById(R.id.image_view)
        val title_view: TextView = mView.findViewById(R.id.title_view)
        val channel_img: ImageView = mView.findViewById(R.id.channel_img)
        val chanel_name: TextView = mView.findViewById(R.id.chanel_name)
        val money_text: TextView = mView.findViewById(R.id.money_text)
        val date_text: TextView = mView.findViewById(R.id.date_text)
    }

    /**
     * The mode is set before the redraw, so every rebound row uses the new type.
     */
    fun setData(data:List<JsonElement>,mType:Int){
        type = mType
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * This replaces any earlier callback. Rows already bound pick up the new one, because their
     * click lambdas read the field when they run.
     */
    fun setSkipListener(cb: (String, String) -> Unit) {
        this.skipListener = cb
    }
}
