/*
 * Shows a two-page filter screen: the first page holds toggle tags for channel platforms and sale
 * types, and the second holds a CityView for picking areas. Two requests load the options. Each
 * entry gets a "selected" or "focus" flag from a comma-joined id string cached in
 * PreferencesUtilCache, and then the tags or the city list are built. channelData and saleData are
 * shared by the tag views and the save methods, and each click handler finds its entry through the
 * index stored in the view's tag. Every accepted change rewrites the cached string and sets result
 * code 3.
 */
package com.example.tanhuos.ui.today

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.CityView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class TodayFilterActivity : BaseActivity() {
    /**
     * Entries from channel_platform, each given a "selected" boolean; a tag view's index points
     * into this array.
     */
    private var channelData = JsonArray()
    /**
     * Holds only the sale_type entries whose name is non-empty, so an index here can differ from
     * the server array's index.
     */
    private var saleData = JsonArray()
    private lateinit var channelContainer: RelativeLayout
    private lateinit var saleTypeContainer: RelativeLayout
    private lateinit var pageView: ViewPager
    private lateinit var pageViewOne: View
    private lateinit var pageViewArea: CityView
    private lateinit var tabLayout: TabLayout
    /**
     * Built on the first showDialog call and reused after that.
     */
    private var memberTipDialog: DialogPlus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_filter)
        pageView = findViewById(R.id.page_view)
        tabLayout = findViewById(R.id.tab_bar)
        // Must run before the request's success callback uses the containers, because initPage is
        // where channelContainer and saleTypeContainer are found.
        initPage()
        HttpHelps.get().getJsonObject("/calendar/today/buy/config")
            .success {
                channelData.addAll(it.get("data").asJsonObject.get("channel_platform").asJsonArray)
                // Splitting an empty string gives [""], not an empty list, so the next check turns
                // it into an empty list; for example, "" means all selected, while "2,5" selects
                // only ids 2 and 5.
                var cache = PreferencesUtilCache.getString("today_filter_channel").split(",")
                if (cache[0].isEmpty()) {
                    cache = emptyList()
                }
                // with nothing saved, every entry starts selected
                channelData.forEach { item ->
                    item.asJsonObject.addProperty("selected", if(cache.isNotEmpty()){ cache.contains(item.asJsonObject.get("id").asString) }else{ true })
                }
                val saleType = it.get("data").asJsonObject.get("sale_type").asJsonArray
                saleType.forEach { item ->
                    val name = item.asJsonObject.get("name").asString
                    if (name.isNotEmpty()) {
                        saleData.add(item)
                    }
                }
                var saleCache = PreferencesUtilCache.getString("today_filter_sale").split(",")
                if (saleCache[0].isEmpty()) {
                    saleCache = emptyList()
                }
                saleData.forEach { item ->
                    item.asJsonObject.addProperty("selected", if(saleCache.isNotEmpty()){ saleCache.contains(item.asJsonObject.get("id").asString) }else{ true })
                }
                initView()
                initSaleView()
            }
    }

    /**
     * Writes the ids whose flag is true, comma-joined. If every tag is off, the stored value is an
     * empty string, which the next launch reads as nothing saved, so all channels start selected
     * again.
     */
    private fun saveChannelData() {
        val selectedIds = mutableListOf<String>()
        channelData.forEach { item ->
            if (item.asJsonObject.get("selected").asBoolean) {
                selectedIds.add(item.asJsonObject.get("id").asString)
            }
        }
        PreferencesUtilCache.saveValue("today_filter_channel", selectedIds.joinToString(","))
        // Result code 3 is set on every change; the activity stays open.
        setResult(3)
    }

    /**
     * Same scheme as saveChannelData, under the today_filter_sale key.
     */
    private fun saveSaleData() {
        val selectedIds = mutableListOf<String>()
        saleData.forEach { item ->
            if (item.asJsonObject.get("selected").asBoolean) {
                selectedIds.add(item.asJsonObject.get("id").asString)
            }
        }
        PreferencesUtilCache.saveValue("today_filter_sale", selectedIds.joinToString(","))
        setResult(3)
    }

    /**
     * Shows the non-member limit tip; the text says non-members may choose only 3 cities.
     */
    private fun showDialog() {
        if(memberTipDialog == null){
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.today_member_tip, null, false)
            memberTipDialog = DialogPlus.newDialog(this)
                .setContentHolder(ViewHolder(view)).setOverlayBackgroundResource(R.color.WhiteColorTranspant).setContentBackgroundResource(R.color.transparent).setContentHeight(ToolUtil.mScreenHeight(this).toInt())
                .create()
            view.findViewById<TextView>(R.id.tip_description).text = "非会员仅支持选择3个城市"
            val infoContainer = view.findViewById<View>(R.id.info_content)
            (infoContainer.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, (ToolUtil.mScreenHeight(this) / 2 - ToolUtil.dip2px( 60f) ).toInt(), 0, 0)
            view.findViewById<TextView>(R.id.buy_member_btn).clickWithTrigger {
                startActivity(Intent(this, BuyActivity::class.java))
            }
        }
        memberTipDialog?.show()
    }
    private fun initPage() {
        val inflater = LayoutInflater.from(this)
        pageViewOne = inflater.inflate(R.layout.today_filter_page_one, null, false)
        pageViewArea = CityView(this)
        // Rebuilds the set of currently focused area ids, skipping group header rows, and then
        // applies the tapped city's toggle. Returns true after saving, or false after showing the
        // tip.
        pageViewArea.setOnChangeEvent { data: JsonArray, target: JsonObject ->
            val ids: MutableMap<String, Boolean> = HashMap()
            data.forEach {
                if (!it.asJsonObject.has("group")) {
                    if(it.asJsonObject.get("focus").asBoolean){
                        ids[it.asJsonObject.get("area_id").asString] = true
                    }
                }
            }
            if (target.get("focus").asBoolean) {
                // A focused target is being turned off, so its id is dropped; otherwise it is
                // added.
                ids.remove(target.get("area_id").asString)
            } else {
                ids[target.get("area_id").asString] = true
            }
            // non-members (user_level 0) are limited in how many cities they may pick
            return@setOnChangeEvent if(target.get("focus").asBoolean || ids.size <= 3 || PreferencesUtil.getFloat("user_level") != 0f){
                PreferencesUtilCache.saveValue("today_filter_area", ids.keys.joinToString(","))
                setResult(3)
                true
            } else {
                showDialog()
                false
            }
        }
        // Same empty-string handling as the channel cache.
        var cityCache = PreferencesUtilCache.getString("today_filter_area").split(",")
        if(cityCache[0].isEmpty()){
            cityCache = emptyList()
        }
        // If no area was saved, the city whose area_id equals this value starts focused.
        val lastCityId = PreferencesUtil.getString("location_last_city", "-0001")
        HttpHelps.get().getJsonObject("/user/area")
            .success {
                val list = JsonArray()
                // Each element of data maps group names to city arrays. The result is flattened
                // into one list, with a header object {name, group: true} followed by that group's
                // cities.
                it.get("data").asJsonArray.forEach { group ->
                    group.asJsonObject.keySet().forEach { key ->
                        val tag = JsonObject()
                        tag.addProperty("name", key)
                        tag.addProperty("group", true)
                        list.add(tag)
                        group.asJsonObject.get(key).asJsonArray.forEach { city ->
                            city.asJsonObject.addProperty("focus", cityCache.contains(city.asJsonObject.get("area_id").asString) || (cityCache.isEmpty() && city.asJsonObject.get("area_id").asString == lastCityId))
                        }
                        list.addAll(group.asJsonObject.get(key).asJsonArray)
                    }
                }

                pageViewArea.loadView(list)
            }

        channelContainer = pageViewOne.findViewById(R.id.channel_container)
        saleTypeContainer = pageViewOne.findViewById(R.id.sale_type_container)
        // Two fixed pages; the same two view instances are added and removed rather than
        // recreated.
        pageView.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                if (position == 0) {
                    container.addView(pageViewOne)
                    return pageViewOne
                } else {
                    container.addView(pageViewArea)
                    return pageViewArea
                }
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) "商品" else "区域"
            }

            override fun getCount(): Int {
                return 2
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view === `object`
            }
        }
        // Tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(pageView, true)
    }

    private fun initView() {
        // Each tag is one third of the screen width after 64 dp is taken off, leaving room for the
        // two 16 dp gaps between columns.
        val width = ToolUtil.px2dip(this, (ToolUtil.mScreenWidth(this) - ToolUtil.dip2px(64f)) / 3)
        channelData.forEachIndexed { index, it ->
            val tag = TextView(this)
            tag.textSize = 14f
            tag.gravity = Gravity.CENTER
            val param = RelativeLayout.LayoutParams(ToolUtil.dip2px(width.toFloat()), ToolUtil.dip2px(32f))
            // Tags are placed by margins in a three-column grid, with column = index % 3 and row =
            // index / 3. For example, index 4 sits in column 1, row 1: left margin width + 16 dp,
            // top margin 44 dp, which leaves 12 dp between the 32 dp rows.
            param.setMargins(ToolUtil.dip2px(index % 3 * width.toFloat() + index % 3 * 16f), ToolUtil.dip2px(index / 3 * 44f), 0, 0)
            tag.layoutParams = param
            setTextView(tag, it.asJsonObject.get("selected").asBoolean)
            // The index is stored on the view so the click handler can find its entry in
            // channelData.
            tag.tag = index
            tag.text = it.asJsonObject.get("name").asString
            tag.clickWithTrigger {
                val index = it.tag as Int
                // Flips the flag in the shared array, restyles the tag and saves right away.
                channelData[index].asJsonObject.addProperty("selected", !channelData[index].asJsonObject.get("selected").asBoolean)
                setTextView(it, channelData[index].asJsonObject.get("selected").asBoolean)
                saveChannelData()
            }
            channelContainer.addView(tag)
        }
    }

    private fun initSaleView() {
        val width = ToolUtil.px2dip(this, (ToolUtil.mScreenWidth(this) - ToolUtil.dip2px(64f)) / 3)
        saleData.forEachIndexed { index, it ->
            val tag = TextView(this)
            tag.textSize = 14f
            tag.gravity = Gravity.CENTER
            val param = RelativeLayout.LayoutParams(ToolUtil.dip2px(width.toFloat()), ToolUtil.dip2px(32f))
            param.setMargins(ToolUtil.dip2px(index % 3 * width.toFloat() + index % 3 * 16f), ToolUtil.dip2px(index / 3 * 44f), 0, 0)
            tag.layoutParams = param
            setTextView(tag, it.asJsonObject.get("selected").asBoolean)
            tag.tag = index
            val text = it.asJsonObject.get("name").asString
            // A name with spaces is shown with each space as a line break and at 10 sp so it fits
            // in the 32 dp tag.
            if (text.contains(" ")) {
                tag.text =  it.asJsonObject.get("name").asString.replace(" ", "\n")
                tag.textSize = 10f
            }else{
                tag.text = it.asJsonObject.get("name").asString
            }
            tag.clickWithTrigger {
                val index = it.tag as Int
                // Flips the flag in saleData at the tag's index, which points into the filtered
                // array, not the server list.
                saleData[index].asJsonObject.addProperty("selected", !saleData[index].asJsonObject.get("selected").asBoolean)
                setTextView(it, saleData[index].asJsonObject.get("selected").asBoolean)
                saveSaleData()
            }
            saleTypeContainer.addView(tag)
        }
    }

    /**
     * Selected tags get white text on the red background; unselected tags get black text on the
     * bordered background.
     */
    private fun setTextView(textView: TextView, isSelect: Boolean) {
        if (isSelect) {
            textView.setTextColor(getColor(R.color.RealWhiteColor))
            textView.setBackgroundResource(R.drawable.radio_24_bg_red)
        } else {
            textView.setTextColor(getColor(R.color.BlackColor))
            textView.setBackgroundResource(R.drawable.radio_40_border_border)
        }
    }
}
