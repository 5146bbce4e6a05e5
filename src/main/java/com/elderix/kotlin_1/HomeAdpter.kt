/*
 * Feeds a RecyclerView with product entries held as Gson JsonObjects, or with a single empty-state
 * row when there are none. refreshAdpter is the entry point for data: it replaces the list, marks
 * every product collapsed through a "roll" flag, and gives each channel entry product fields, a
 * hash id and a reminder flag read from a cached comma-separated preference. It then asks for a
 * full redraw. onBindViewHolder fills each row from those annotated objects, and a row tap flips
 * "roll" and rebinds that row so its nested channel list expands or collapses. Name and image taps
 * open the goods detail screen, and the empty row's subscribe button opens the city screen.
 */
package com.elderix.kotlin_1

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.tanhuos.R
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.home.HomeCityChannelsAdpter
import com.example.tanhuos.ui.view.GoodCodeView
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class HomeAdpter (var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Products in display order, changed both by refreshAdpter and by row taps that toggle "roll"
     * inside the stored objects.
     */
    private val list = ArrayList<JsonObject>()
    /**
     * Read only when the list is empty: true shows the no-sale-info state, false shows the
     * not-subscribed state with the subscribe button visible.
     */
    var hasArea = true;
    /**
     * Replaced with a new instance on every bind of a product row, so it refers only to the
     * channels of the row bound most recently.
     */
    private lateinit var adapter: HomeCityChannelsAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Type 0 inflates the product row layout and any other type the empty-state layout; both use
     * the same bare Holder, so the two kinds differ only in which view ids bind reads.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null;
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.home_item_layout, parent, false)
                holder = HomeAdpter.Holder(view);
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.home_item_nodata_layout, parent, false)
                holder = HomeAdpter.Holder(view);
            }
        }
        return holder
    }

    /**
     * An empty list still reports one item so the empty-state row appears; zero products gives a
     * count of 1, five products gives 5.
     */
    override fun getItemCount(): Int {
        if (list.size == 0) {
            return 1;
        }
        return list.size
    }

    /**
     * The type depends only on whether the list has data, not on position, so either every row is
     * a product or the single row is the placeholder.
     */
    override fun getItemViewType(position: Int): Int {
        if (list.size > 0) return 0;
        return 1;
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_name).setText(
                    list.get(position).get("name").asString
                )
                // Only the first entry of img_urls is loaded, so each product is expected to carry
                // at least one URL.
                var img_url: String =
                    list.get(position).get("img_urls").asJsonArray.get(0).asString
                Glide.with(context).load(img_url).into(viewHolder.itemView.findViewById<PrettyImageView>(R.id.home_city_good_img))

                // A non-empty code shows the code badge and moves the price 14dp to its right;
                // otherwise the badge is hidden and cleared and the price margin goes back to
                // zero, because a recycled view keeps whatever the previous row set.
                if (!list.get(position).get("goods_code").isJsonNull && list.get(position).get("goods_code").asString.isNotEmpty()) {
                    var goodsCode = list.get(position).get("goods_code").asString;
                    //资源货号
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode)
                        .setText(goodsCode)

                    var params =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(ToolUtil.dip2px(context, 14.0), 0, 0, 0);
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price)
                        .setLayoutParams(params)
                } else {
                    //货号赋空
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).visibility =
                        View.GONE
                    viewHolder.itemView.findViewById<GoodCodeView>(R.id.home_city_goodcode).setText("")
                    var params =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price)
                        .setLayoutParams(params)
                }

                //价格
                if (list.get(position).get("price").isJsonNull || list.get(position).get("price").asString.isEmpty() || list.get(
                        position
                    ).get("price").asFloat == -1f
                ) {
                    // A null or empty price, or the value -1, leaves the price text blank.
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price).setText(
                        ""
                    )
                } else {
                    // The price is truncated, not rounded: 199.9 is shown as ¥199.
                    viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_price)
                        .setText("¥" + list.get(position).get("price").asDouble.toInt() + "")
                }

                //有多少个渠道日程
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_num).setText(
                    list.get(position).get("channel_infos").asJsonArray.size()
                        .toString() + "条发售信息"
                )

                // "roll" chooses the arrow icon, with the down arrow showing for an expanded row.
                if (list.get(position).get("roll").asBoolean) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow)
                        .setImageResource(R.mipmap.rader_icon_next_down_nor)
                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.home_city_good_arrow)
                        .setImageResource(R.mipmap.rader_icon_next_nor)
                }

                // The nested list is rebuilt on each bind from this product's channel_infos, which
                // refreshAdpter has already given hash_id and is_remind.
                adapter = HomeCityChannelsAdpter(
                    list.get(position).get("channel_infos").asJsonArray, context
                );
                linearLayoutManager = LinearLayoutManager(context);
                linearLayoutManager.orientation = LinearLayoutManager.VERTICAL;
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels)
                    .layoutManager = linearLayoutManager;
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).adapter =
                    adapter;

                // Channels show only when the row is expanded and non-empty, so a product with no
                // channels stays hidden even when roll is true.
                if (list.get(position).get("channel_infos").asJsonArray.size() > 0 && list.get(
                        position
                    ).get("roll").asBoolean
                ) {
                    viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility =
                        View.VISIBLE
                } else {
                    viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels).visibility =
                        View.GONE
                }


                //动态设置高度
                var params =  LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 20dp on the left, top and right; the width below subtracts 40dp so the list fits
                // between the two side margins.
                params.setMargins(ToolUtil.dip2px(context, 20.0), ToolUtil.dip2px(context, 20.0), ToolUtil.dip2px(context, 20.0), 0);

                // The height is fixed at 96dp per channel so the nested list is tall enough for
                // every entry; for example, 3 channels give 288dp, converted to pixels.
                params.height =
                    ToolUtil.dip2px(context, 96.0) * list.get(position).get("channel_infos").asJsonArray.size()
                params.width =
                    ToolUtil.mScreenWidth(context).toInt() - ToolUtil.dip2px(context, 40.0)
                viewHolder.itemView.findViewById<RecyclerView>(R.id.home_city_goods_channels)
                    .setLayoutParams(params)
                viewHolder.itemView.tag = position

                // Flips roll in the stored JsonObject and rebinds only this position, which
                // updates the arrow and the channel list visibility from the new value.
                viewHolder.itemView.clickWithTrigger {
                    list.get(position).addProperty("roll",!list.get(position).get("roll").asBoolean)
                    notifyItemChanged(position)
                }

                // The name and the image below act the same way: they open the detail screen with
                // goods_code as the "goods_code" extra only when the code is non-null and
                // non-empty, and otherwise the tap does nothing.
                viewHolder.itemView.findViewById<TextView>(R.id.home_city_good_name).clickWithTrigger {
                    if (!list.get(position).get("goods_code").isJsonNull  && list.get(position).get("goods_code").asString.length > 0) {
                        var intent = Intent(context, GoodsDetailActivity::class.java)
                        intent.putExtra("goods_code",list.get(position).get("goods_code").asString)
                        context.startActivity(intent)
                    }

                }

                viewHolder.itemView.findViewById<PrettyImageView>(R.id.home_city_good_img).clickWithTrigger {
                    if (!list.get(position).get("goods_code").isJsonNull && list.get(position).get("goods_code").asString.length > 0) {
                        var intent = Intent(context, GoodsDetailActivity::class.java)
                        intent.putExtra("goods_code",list.get(position).get("goods_code").asString)
                        context.startActivity(intent)
                    }

                }
            }
            else -> {
                // In the empty-state row, hasArea picks the icon, the message and whether the
                // subscribe button shows.
                if (hasArea) {
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility =
                        View.GONE;
                    viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img)
                        .setImageResource(R.mipmap.calendar_icon_empty_nor)
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).setText("暂无发售信息")
                }else{
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).visibility =
                        View.VISIBLE;
                    viewHolder.itemView.findViewById<ImageView>(R.id.nodata_view_img)
                        .setImageResource(R.mipmap.me_icon_tips_nor)
                    viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_desc).setText("未订阅城市")
                }
                // The listener is attached in both states, but the button is visible only when
                // hasArea is false.
                viewHolder.itemView.findViewById<TextView>(R.id.nodata_view_ding).clickWithTrigger {
                    //跳转订阅城市界面
                    var intent = Intent(context, CityActivity::class.java)
                    context.startActivity(intent)
                }
            }
        }

    }

    fun refreshAdpter(channelList: JsonArray){
        // Previous products are discarded before the new array is processed.
        list.clear()

        // Splitting an empty preference yields one empty string, and this check turns that into an
        // empty list so that no channel is marked as reminded.
        var reminds = PreferencesUtilCache.getString("add_calendar_remind").split(",")
        if (reminds[0].isEmpty()){
            reminds = listOf()
        }
        for (product in channelList) {
            // Each refresh starts every product collapsed.
            product.asJsonObject.addProperty("roll",false)
            val channelInfos = product.asJsonObject.get("channel_infos").asJsonArray;
            for (channel_info in channelInfos) {
                // The key joins product id, sale type id, channel id and public_time with
                // underscores, after the "T" in public_time is replaced by a space. is_remind is
                // true when the hash of that key appears in the cached reminder list.
                var hash_id =ToolUtil.stringToHash(product.asJsonObject.get("product_id").asString + "_"+ channel_info.asJsonObject.get("sale_type_id").asString + "_" +
                    channel_info.asJsonObject.get("channel_id").asString + "_" + channel_info.asJsonObject.get("public_time").asString.replace("T"," "));
                // Copies the product name and id onto each channel object so it carries its
                // parent's identity.
                channel_info.asJsonObject.addProperty("product_name",product.asJsonObject.get("name").asString)
                channel_info.asJsonObject.addProperty("product_id",product.asJsonObject.get("product_id").asString)
                channel_info.asJsonObject.addProperty("hash_id",hash_id)
                channel_info.asJsonObject.addProperty("is_remind",reminds.contains(hash_id))
            }

            list.add(product.asJsonObject)
        }
        // A full redraw is requested because the whole list has been replaced.
        notifyDataSetChanged()
    }



    /**
     * Holds no view references, so bind looks up each view by id every time.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    interface OnItemClickListener {
        //点击事件
        fun OnItemClick(view: View, position: Int)
    }
}
