/*
 * Adapts a list of dated release entries to an expandable list, one group per date key with that
 * date's goods as children. setData copies the data, collects "hot" goods from the current month's
 * entries, and turns on needHeader when it found any. When needHeader is set, an extra group 0 is
 * placed first and every other group index is shifted down by one in getGroup, getGroupView,
 * getChildrenCount and getChild. Group 0 has exactly one child, whose row also carries a
 * horizontal strip of cards for the collected hot goods.
 */
package com.example.tanhuos.ui.calendar

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.tanhuos.R
import com.example.tanhuos.api.model.CalendarData
import com.example.tanhuos.api.model.CalendarItemData
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.view.PrettyImageView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import java.util.Calendar

class CalendarAdapter(context: Context): BaseExpandableListAdapter()  {

    private var context: Context
    /**
     * Each element is read as a map whose first key is a "yyyy-MM-dd" date string and whose first
     * value is that date's item list.
     */
    private val listData: CalendarData = CalendarData()
    /**
     * Inserts the synthetic hot group at index 0, and must agree with getGroupCount and every
     * index shift below.
     */
    private var needHeader = false
    private val hotArray: MutableList<CalendarItemData> = mutableListOf()
    /**
     * Today's date in the same "yyyy-MM-dd" form as the data keys, fixed when the adapter is
     * created.
     */
    private var now: String = ""
    init {
        this.context = context
        val calendar = Calendar.getInstance()
        now += calendar.get(Calendar.YEAR).toString() + "-"
        // Calendar.MONTH is zero-based, so one is added, then single digits are zero-padded: a
        // month of 3 becomes "03" and a day of 5 becomes "-05".
        now += if (calendar.get(Calendar.MONTH) + 1 < 10) "0" + (calendar.get(Calendar.MONTH) + 1).toString() else (calendar.get(Calendar.MONTH) + 1).toString()
        now += if (calendar.get(Calendar.DAY_OF_MONTH) < 10) "-0" + calendar.get(Calendar.DAY_OF_MONTH).toString() else "-" + calendar.get(Calendar.DAY_OF_MONTH).toString()
    }

    fun setData(data: CalendarData) {
        listData.clear()
        listData.addAll(data)

        hotArray.clear()
        if (listData.size > 0) {
            val date = listData.first().keys.first()
            // Hot goods are only gathered when the first entry's year-month prefix (the first 7
            // characters) matches today's.
            if (date.substring(0, 7) == now.subSequence(0, 7)) {
                for (item in listData) {
                    val date = item.keys.first()
                    // Only the day-of-month part (characters 8 to 9) is compared, so entries dated
                    // today or later contribute their goods with is_hot above zero.
                    if (date.subSequence(8, 10).toString().toInt() >= now.subSequence(8, 10).toString().toInt()) {
                        for (goods in item.values.first()) {
                            if (goods.is_hot.toInt() > 0) {
                                hotArray.add(goods)
                            }
                        }
                    }
                }
            }
        }

        // hotArray can only be filled after the same month check passed, so in practice needHeader
        // is true exactly when at least one hot item was found.
        if (hotArray.size > 0) {
            val date = listData.first().keys.first()
            if (date.substring(0, 7) == now.subSequence(0, 7)) {
                needHeader = true
            } else {
                needHeader = false
            }
        } else {
            needHeader = false
        }

        this.notifyDataSetChanged()
    }

    /**
     * The header group reports the first date key, and real groups are read one index lower when
     * the header is present.
     */
    override fun getGroup(groupPosition: Int): Any {
        if (needHeader) {
            return if (groupPosition == 0) {
                listData.first().keys.first()
            } else {
                listData[groupPosition - 1].keys.first()
            }
        }
        return listData[groupPosition].keys.first()
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_group_item, null)

        val day = v.findViewById<TextView>(R.id.calendar_group_title)
        val month = v.findViewById<TextView>(R.id.calendar_group_title_ing)

        // The header row gets the "近期热门" label with a fire emoji. A row whose key equals today
        // shows "正在发售" with a purple "ING", and other dates show the day and "/month".
        if (needHeader) {
            if (groupPosition == 0) {
                day.text = "近期热门"
                month.text = "\uD83D\uDD25"
                month.gravity = Gravity.CENTER_VERTICAL
                month.setTextColor(context.getColor(R.color.BlackColor))
            } else {
                if (listData[groupPosition - 1].keys.first() == now) {
                    day.text = "正在发售 "
                    month.text = "ING"
                    month.gravity = Gravity.CENTER_VERTICAL
                    month.setTextColor(context.getColor(R.color.BPPurpleColor))
                } else {
                    // A key ending in "-07-09" displays "09" followed by "/07", bottom-aligned.
                    day.text = listData[groupPosition - 1].keys.first().subSequence(8, 10).toString()
                    month.text = "/" + listData[groupPosition - 1].keys.first().subSequence(5, 7)
                    month.gravity = Gravity.BOTTOM
                    month.setTextColor(context.getColor(R.color.BlackColor))
                }
            }
        } else {
            if (listData[groupPosition].keys.first() == now) {
                day.text = "正在发售 "
                month.text = "ING"
                month.gravity = Gravity.CENTER_VERTICAL
                month.setTextColor(context.getColor(R.color.BPPurpleColor))
            } else {
                day.text = listData[groupPosition].keys.first().subSequence(8, 10).toString()
                month.text = "/" + listData[groupPosition].keys.first().subSequence(5, 7)
                month.gravity = Gravity.BOTTOM
                month.setTextColor(context.getColor(R.color.BlackColor))
            }
        }

        return v
    }

    /**
     * The header group always has one child, which hosts the whole hot strip, so even if the first
     * date has several goods only one row appears there.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        if (needHeader) {
            return if (groupPosition == 0) {
                1
            } else {
                listData[groupPosition - 1].values.first().size
            }
        }
        return listData[groupPosition].values.first().size
    }

    /**
     * For the header group the child is taken from the first date's list, so its row is bound with
     * that item's data under the hot strip.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        if (!needHeader) {
            return listData[groupPosition].values.first()[childPosition]
        }
        return if (groupPosition == 0) {
            listData.first().values.first()[childPosition]
        } else {
            listData[groupPosition - 1].values.first()[childPosition]
        }
    }

    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.calendar_item, null)

        val img = v.findViewById<ImageView>(R.id.calendar_item_img)
        val title = v.findViewById<TextView>(R.id.calendar_item_title)
        val left = v.findViewById<TextView>(R.id.calendar_item_sale)
        val leftTitle = v.findViewById<TextView>(R.id.calendar_item_sale_text)
        val price = v.findViewById<TextView>(R.id.calendar_item_price)
        val hot = v.findViewById<ImageView>(R.id.calendar_item_hot)

        val data: CalendarItemData = getChild(groupPosition, childPosition) as CalendarItemData

        val requestOptions = RequestOptions.bitmapTransform(RoundedCorners(ToolUtil.dip2px(context, 8.0)))
        Glide.with(context).load(data.img_url).apply(requestOptions).into(img)
        title.text = data.goods_name
        // The currency code maps to a symbol prefix, with unknown codes giving none, so "USD" with
        // price "99" shows "$99".
        price.text = "" + when(data.currency_unit) {
            "USD" -> "$"
            "CNY" -> "¥"
            "GBP" -> "￡"
            "EUR" -> "€"
            else -> ""
        } + data.price
        // The quantity label and its caption are shown only for a positive num, and hidden with
        // GONE so they take no space.
        if (data.num.toInt() > 0) {
            left.text = data.num
            left.visibility = View.VISIBLE
            leftTitle.visibility = View.VISIBLE
        } else {
            left.text = ""
            left.visibility = View.GONE
            leftTitle.visibility = View.GONE
        }
        // The per-row hot badge is hidden for every row.
        hot.visibility = View.GONE

        // Reassigned on each bind, so a recycled row opens the detail page for the item it
        // currently shows.
        v.clickWithTrigger {
            val intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goods_code", data.goods_code)
            context.startActivity(intent)
        }

        // Recycled views may come from either group, so the strip's visibility is set explicitly
        // on both branches.
        if (needHeader && groupPosition == 0) {
            val hotHeader = v.findViewById<HorizontalScrollView>(R.id.calendar_item_hot_header)
            hotHeader.visibility = View.VISIBLE
            val hotHeaderLayout = v.findViewById<LinearLayout>(R.id.calendar_item_hot_header_layout)
            // A reused view still holds the cards from the previous bind
            hotHeaderLayout.removeAllViews()

            for (index in hotArray.indices) {
                val childParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 112.0), ToolUtil.dip2px(context, 132.0))
                childParams.leftMargin = ToolUtil.dip2px(context, 12.0)
                // Cards are spaced 12dp apart, with 16dp before the first and 16dp after the last,
                // and a single card gets 16dp on both sides.
                if (index == 0)  childParams.leftMargin = ToolUtil.dip2px(context, 16.0)
                if (index == hotArray.size - 1)  childParams.rightMargin = ToolUtil.dip2px(context, 16.0)

                val child = LinearLayout(context)
                child.orientation = LinearLayout.VERTICAL
                child.layoutParams = childParams
                child.background = context.resources.getDrawable(R.drawable.radio_8_solid_white)

                child.clickWithTrigger {
                    val intent = Intent(context, GoodsDetailActivity::class.java)
                    intent.putExtra("goods_code", hotArray[index].goods_code)
                    context.startActivity(intent)
                }

                // Every card repeats the shared `childParams` object as its layout params in this
                // call.
                hotHeaderLayout.addView(child, childParams)

                val imgParams = LinearLayout.LayoutParams(ToolUtil.dip2px(context, 72.0), ToolUtil.dip2px(context, 72.0))
                // A 72dp image with a 20dp left margin inside a 112dp card leaves 20dp on each
                // side, centring it horizontally.
                imgParams.leftMargin = ToolUtil.dip2px(context, 20.0)
                imgParams.topMargin = ToolUtil.dip2px(context, 8.0)
                val img = PrettyImageView(context)
                img.layoutParams = imgParams
                Glide.with(context).load(hotArray[index].img_url).centerCrop().into(img)
                child.addView(img)

                val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                titleParams.topMargin = ToolUtil.dip2px(context, 8.0)
                titleParams.leftMargin = ToolUtil.dip2px(context, 8.0)
                titleParams.rightMargin = ToolUtil.dip2px(context, 8.0)
                val title = TextView(context)
                title.layoutParams = titleParams
                title.maxLines = 2
                title.setTextAppearance(context, R.style.BoldText)
                title.textAlignment = View.TEXT_ALIGNMENT_CENTER
                title.setTextColor(context.resources.getColor(R.color.BlackColor))
                title.text = hotArray[index].goods_name
                title.textSize = 10f
                child.addView(title)
            }
        } else {
            val hotHeader = v.findViewById<HorizontalScrollView>(R.id.calendar_item_hot_header)
            hotHeader.visibility = View.GONE
        }

        return v
    }

    /**
     * The id joins "1", the group index and the child index as digits, so group 2, child 5 gives
     * 125. With hasStableIds false, these ids are not relied on to identify rows across data
     * changes.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return ("1$groupPosition$childPosition").toLong()
    }

    /**
     * The header group adds one to the count of real date groups.
     */
    override fun getGroupCount(): Int {
        if (needHeader) {
            return listData.size + 1
        }
        return listData.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

}
