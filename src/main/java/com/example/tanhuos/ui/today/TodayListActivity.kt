/*
 * Shows today's releases as a grouped RecyclerView with a TabLayout of time slots that follows
 * scrolling. onCreate sets up the views, then may resolve the user's city to an area id before the
 * first load. getBuyListData fetches the list, drops expired entries and hands the rest to
 * initData, which applies saved filters, splits entries into ongoing and upcoming sections and
 * builds flat adapter rows plus the tab ranges in tabList. The scroll listener maps the first
 * visible row to a tab, tab taps scroll to a tab's first row, and tabPosition keeps the two from
 * fighting. The app bar offset drives the pinned tab bar's visibility and alpha, and
 * pull-to-refresh and both filter screens trigger reloads.
 */
package com.example.tanhuos.ui.today

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.PreferencesUtilCache
import com.example.tanhuos.utils.ToolUtil
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Calendar

class TodayListActivity : BaseActivity() {

    /**
     * Index of the tab last selected, by a tap or by the scroll listener; onTabSelected scrolls
     * only when the selected tab differs from it, so selections made while scrolling do not jump
     * the list.
     */
    private var tabPosition = 0

    private lateinit var listView: RecyclerView
    private lateinit var listAdapter: TodayListAdapter
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var barView: AppBarLayout
    private lateinit var topBarLayout: ViewGroup

    private lateinit var dayWeekView: TextView
    private lateinit var topTipView: TextView
    private lateinit var dateView: TextView
    private lateinit var barWeekView: TextView
    private lateinit var barDateView: TextView

    private lateinit var settingView: TextView
    private lateinit var filterProductBtn: TextView
    private lateinit var topSettingView: TextView
    private lateinit var tab_bar_container: View


    private lateinit var backBtn: ImageButton

    private lateinit var tabLayout: TabLayout

    /**
     * Channel header keys from the previous load; on a later load, a key missing here marks its
     * header as new. Replaced at the end of every initData.
     */
    private var preListIds: HashMap<String, Boolean> = hashMapOf()

    /**
     * True until the first successful load; on that load the adapter's initData runs and no header
     * is flagged as new.
     */
    private var isFirstData = true

    companion object {
        /**
         * Distinct products of the latest load, one object each with selected, img_url, id and
         * name, cleared and refilled by initData. Being in the companion, it outlives this
         * activity instance and is shared by every instance.
         */
        var productList: ArrayList<JsonElement> = arrayListOf();
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_today_list)

        setStatusTextColor()
        // Must run before the layout-param tweaks and initAnimationEvent, which read
        // filterProductBtn, topBarLayout, barView and tab_bar_container assigned there.
        initView();
        val barCollLayout = findViewById<CollapsingToolbarLayout>(R.id.bar_coll_layout)
        // Keeps the status bar height plus 92dp visible when the toolbar is fully collapsed.
        barCollLayout.minimumHeight =
            ToolUtil.statusBarHeight(this) + ToolUtil.dip2px(92f)

        backBtn = findViewById<ImageButton>(R.id.back_btn)

        // Top margins equal to the status bar height push the back and filter buttons below it;
        // topBarLayout's first child is then sized to the status bar height as a spacer.
        var lp = backBtn.layoutParams as ConstraintLayout.LayoutParams
        lp.setMargins(ToolUtil.dip2px(4f), ToolUtil.statusBarHeight(this), 0, 0)
        lp = filterProductBtn.layoutParams as ConstraintLayout.LayoutParams
        lp.setMargins(0, ToolUtil.statusBarHeight(this), 0, 0)

        (topBarLayout.getChildAt(0).layoutParams as LinearLayout.LayoutParams).height = ToolUtil.statusBarHeight(this)

        initAnimationEvent()

        findViewById<View>(R.id.back_btn_top).clickWithTrigger {
            finish()

        }


        // Every branch ends in getBuyListData: directly when no location is available, otherwise
        // after the area request finishes, whether it succeeds or fails.
        ToolUtil.getAddress { location ->
            if(location == null){
                getBuyListData()
                return@getAddress
            }


            // The response's data is an array of objects whose every key maps to an array of
            // cities with name and area_id. Each city whose name appears inside location.city has
            // its area_id saved as location_last_city, so when several match, the last one wins;
            // initData uses it as the default area filter.
            HttpHelps.get().getJsonObject("/user/area")
                .success {

                    val dataJson = it.get("data").asJsonArray

                    // foreach 拿到 areas
                    for(item in dataJson){
                        val areaItem = item.asJsonObject;
                        for(groupName in areaItem.keySet()){
                            val cities = areaItem.get(groupName).asJsonArray
                            for(city in cities){

                                val cityItem = city.asJsonObject;
                                // 拿到 cityItem
                                if(location.city.contains(cityItem.get("name").asString)){
                                    PreferencesUtil.saveValue("location_last_city", cityItem.get("area_id").asString)
                                }
                            }
                        }
                    }

                    getBuyListData()
                }
                .error {
                    getBuyListData();
                }
        }

    }

    /**
     * Binds views, fills the date header and daily tip, and wires the refresh, scroll, button and
     * tab listeners; the listeners read tabList and tabPosition, which stay empty and 0 until
     * initData runs.
     */
    @SuppressLint("SetTextI18n")
    private fun initView() {
        refreshLayout = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
        listView = findViewById<RecyclerView>(R.id.list_view)
        barView = findViewById<AppBarLayout>(R.id.bar_layout)
        dayWeekView = findViewById<TextView>(R.id.top_day_week)
        topTipView = findViewById<TextView>(R.id.top_tip)
        dateView = findViewById<TextView>(R.id.top_date)
        settingView = findViewById<TextView>(R.id.setting_btn)
        filterProductBtn = findViewById<TextView>(R.id.bar_filter_product)
        topSettingView = findViewById(R.id.bar_setting)
        topBarLayout = findViewById<ViewGroup>(R.id.top_bar_layout)
        barWeekView = findViewById<TextView>(R.id.bar_week)
        barDateView = findViewById<TextView>(R.id.bar_date)
        tab_bar_container = findViewById<View>(R.id.tab_bar_container)

        tabLayout = findViewById<TabLayout>(R.id.tab_bar)
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this
        // Sunday-first array.
        dayWeekView.text = "星期" + arrayListOf(
            "日",
            "一",
            "二",
            "三",
            "四",
            "五",
            "六"
        )[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        barWeekView.text = dayWeekView.text
        // MONTH is zero-based, hence the +1.
        dateView.text = "${calendar.get(Calendar.MONTH) + 1}月${calendar.get(Calendar.DAY_OF_MONTH)}日"
        barDateView.text = dateView.text
        listAdapter = TodayListAdapter(this)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = listAdapter

        // finishRefresh is called on both the success and error paths of getBuyListData, so the
        // refresh indicator always ends.
        refreshLayout.setOnRefreshListener {
            getBuyListData()
        }

        (listView.itemAnimator!!).changeDuration = 0

        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Before the first load, or when no group exists, tabList is empty and indexing it
                // below would throw.
                if (tabList.size == 0) {
                    return
                }
                val manager = listView.layoutManager as LinearLayoutManager
                // 获取第一个可见的ItemPosition
                val firstItemPosition: Int = manager.findFirstVisibleItemPosition()

                // Ranges are half-open, with min inclusive and max exclusive. While the first
                // visible row stays inside the selected tab's range nothing changes, so selectTab
                // is not called on every scrolled pixel.
                if(firstItemPosition >= tabList.get(tabLayout.selectedTabPosition).get("min").asInt
                    && firstItemPosition < tabList.get(tabLayout.selectedTabPosition).get("max").asInt){
                   return
              }

                tabList.withIndex().forEach {
                  if((it.value.get("min").asInt <= firstItemPosition)
                          && it.value.get("max").asInt > firstItemPosition ){
                      // tabPosition is set before selectTab so the resulting onTabSelected sees an
                      // equal position and does not scroll back to the tab's first row. Example:
                      // rows 0–7 belong to tab 0 and 8–15 to tab 1; scrolling so row 9 is first
                      // selects tab 1 without moving the list.
                      tabPosition = it.index
                      tabLayout.selectTab(tabLayout.getTabAt(it.index))
                  }
                }

            }
        })


        val tips = arrayListOf(
            "时来运转，今日必中签", "稳中求进，离中签不远了",
            "天选之子，终于轮到你了", "发挥稳定，今天不陪跑", "逢签必抽，下一个就是你"
        )
        // DAY_OF_YEAR % 5 gives 0–4, one index per tip, so the tip changes daily and repeats every
        // five days.
        topTipView.text = tips[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 5] + ",祝你好运🤞"
        // Both settings buttons open TodayFilterActivity with request code 3; the product button
        // opens TodayFilterProductActivity with request code 2. onActivityResult reloads when the
        // result code matches.
        settingView.clickWithTrigger {
            startActivityForResult(
                Intent(
                    this, TodayFilterActivity::class.java
                ), 3
            )
        }

        topSettingView.clickWithTrigger {
            startActivityForResult(
                Intent(
                    this, TodayFilterActivity::class.java
                ), 3
            )
        }

        filterProductBtn.clickWithTrigger {
            startActivityForResult(
                Intent(
                    this, TodayFilterProductActivity::class.java
                ), 2
            )
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A differing position means the selection did not come from the scroll listener,
                // so the list jumps to put the tab's first row at the top. Adding the first tab in
                // setTabView also selects it, so after a reload this scrolls to tab 0's first row
                // when tabPosition was not 0.
                if (tab.position != tabPosition) {
                    val linearLayoutManager = (listView.getLayoutManager() as LinearLayoutManager)
                    linearLayoutManager.scrollToPositionWithOffset( tabList.get(tab.position).get("min").asInt, 0)
                }
                tabPosition = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    /**
     * Turns the app bar offset into how far the header is from fully collapsed, in units of 48dp,
     * and passes that to setScrollStatus.
     */
    private fun initAnimationEvent() {
        barView.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
                /**
                 * 折叠布局最大的折叠范围，实际就是 关联的视图被滚动的距离
                 */
                val scrollRange = appBarLayout.totalScrollRange
                // totalScrollRange is 0 when nothing can collapse, so there is no distance to
                // measure.
                if (scrollRange <= 0) {
                    return
                }
                // offset is 0 when fully expanded and -scrollRange when fully collapsed. Example:
                // scrollRange 300px, offset -252px and 48dp as 144px give (-252 + 300) / 144 ≈
                // 0.33.
                val value = (offset + scrollRange).toFloat() / ToolUtil.dip2px(48.0f)

                setScrollStatus(value)
            }
        })
    }

    /**
     * A value of 1 or more (header at least 48dp from collapsed) hides the tab bar container and
     * top bar, and a value below 1 shows them. Visibility and status text color change only on a
     * transition, detected through the container's current visibility. Alpha fades from 0 at value
     * 1 to 1 at value 0, so the 0.33 example gives about 0.67.
     */
    private fun setScrollStatus(value: Float) {

        if(value >= 1f ){
            if(tab_bar_container.visibility == View.VISIBLE){
                tab_bar_container.visibility = View.INVISIBLE
                topBarLayout.visibility = View.INVISIBLE
                setStatusTextColor(true)
            }
        }


        if (value < 1f) {
            if(tab_bar_container.visibility ==  View.INVISIBLE){
                tab_bar_container.visibility = View.VISIBLE
                topBarLayout.visibility = View.VISIBLE
                setStatusTextColor(false)
            }
        }

        if(value <= 1f ){
            tab_bar_container.alpha = 1 - value
        }

    }

    /**
     * Rebuilds the tabs from the titles in order; tab positions match tabList indices because
     * initData adds each title together with its range. Each tab's tag holds its index.
     */
    private fun setTabView(data: ArrayList<String>) {


        tabLayout.removeAllTabs()
        for (item in data.withIndex()) {
            val tab = tabLayout.newTab().setText(item.value)
            tab.tag = item.index
            tabLayout.addTab(tab)
        }

    }


    /**
     * One object per tab with name, min and max adapter positions, min inclusive and max
     * exclusive. Filled by initData and read by the scroll and tab listeners.
     */
    private val tabList = arrayListOf<JsonObject>()
    /**
     * Marks the adapter as loading and redraws it, then fetches today's list. On success it keeps
     * only entries whose expire_time, or public_time when expire_time is empty, is still in the
     * future, then rebuilds rows through initData and ends the refresh. On error it ends the
     * refresh as failed.
     */
    fun getBuyListData() {
        listAdapter.isLoading = true
        listAdapter.notifyDataSetChanged()
        HttpHelps.get().getJsonObject("/calendar/today/buy")
            .success {

                // The adapter's own initData runs only on the first successful load.
                if(isFirstData){
                    listAdapter.initData()
                }

                listAdapter.isLoading = false

                val dataJson = it.get("data").asJsonArray

                val cutJson = dataJson.filter {
                    var expireTime = it.asJsonObject.get("expire_time").asString
                    if(expireTime.isEmpty()){
                        expireTime = it.asJsonObject.get("public_time").asString
                    }

                    // The times use a space between date and time, and swapping it for T gives the
                    // form passed to stringToTime.
                    ToolUtil.stringToTime(expireTime.replace(" ", "T")) > System.currentTimeMillis();
                }


                initData(cutJson)
                refreshLayout.finishRefresh(true)
                // Cleared only after initData, so the first load flags no header as new.
                isFirstData = false

            }
            .error {
                listAdapter.isLoading = false
                refreshLayout.finishRefresh(false)

            }
    }

    /**
     * Applies saved filters, groups entries and rebuilds productList, tabList, preListIds, the
     * adapter rows and the tabs. Rows go out as an ongoing group row, then each ongoing key's
     * channel header and products, then an upcoming group row, then each upcoming key's header and
     * products.
     */
    private fun initData(data: List<JsonElement>) {
        tabList.clear()
        // Saved filters are comma-separated ids, and splitting an empty string gives [""], so an
        // empty first element becomes an empty list that means no filter. The area filter falls
        // back to location_last_city saved in onCreate.
        var channelId = PreferencesUtilCache.getString("today_filter_channel").split(",");
        var channelSale = PreferencesUtilCache.getString("today_filter_sale").split(",");
        var channelArea = PreferencesUtilCache.getString("today_filter_area",
            PreferencesUtil.getString("location_last_city")
        ).split(",");

        if (channelId[0].isEmpty()) {
            channelId = listOf<String>()
        }
        if (channelSale[0].isEmpty()) {
            channelSale = listOf<String>()
        }
        if (channelArea[0].isEmpty()) {
            channelArea = listOf<String>()
        }
        val listMap = hashMapOf<String, ArrayList<JsonObject>>()
        val keys = arrayListOf<String>();    //进行中
        val futureKeys = arrayListOf<String>()
        val tabTitles = arrayListOf<String>()

        // An entry must match the channel and sale-type filters when they are set. An area_id of
        // "2" passes regardless of the area filter; any other area must be in the list when one is
        // set.
        val filterList = (data.filter {
            // 筛选渠道
            if (channelId.isNotEmpty()) {
                if (!channelId.contains(it.asJsonObject.get("channel_platform_id").asString)) {
                    return@filter false
                }
            }

            if (channelSale.isNotEmpty()) {
                if (!channelSale.contains(it.asJsonObject.get("sale_type_id").asString)) {
                    return@filter false
                }
            }

            if(it.asJsonObject.get("area_id").asString == "2" || channelArea.isEmpty()){
                return@filter true
            }

            if (channelArea.isNotEmpty()) {
                if (!channelArea.contains(it.asJsonObject.get("area_id").asString)) {
                    return@filter false
                }
            }
            return@filter true;

        })

        var shoeId = PreferencesUtilCache.getString("today_filter_shoes").split(",");
        var cacheRemindIds = PreferencesUtilCache.getString("add_calendar_remind").split(",")

        if (cacheRemindIds[0].isEmpty()) {
            cacheRemindIds = listOf<String>()
        }

        // productArr tracks product ids already added, so productList gets one entry per product
        // in first-seen order, with selected true for products listed in today_filter_shoes.
        val productArr = arrayListOf<String>()
        productList.clear()
        // 增加状态过滤
        filterList.forEach {
            val sale_type_id = it.asJsonObject.get("sale_type_id").asString
            val channel_id = it.asJsonObject.get("channel_id").asString
            val public_time = it.asJsonObject.get("public_time").asString
            // The group key joins sale type, channel and public time (with T swapped for a space)
            // using underscores.
            val key = "${sale_type_id}_${channel_id}_${
                public_time.replace(
                    "T",
                    " "
                )
            }"


            if (!productArr.contains(it.asJsonObject.get("product_id").asString)) {
                productList.add(JsonObject().apply {
                    addProperty(
                        "selected",
                        shoeId.contains(it.asJsonObject.get("product_id").asString)
                    )
                    addProperty("img_url", it.asJsonObject.get("product_img").asString)
                    addProperty("id", it.asJsonObject.get("product_id").asString)
                    addProperty("name", it.asJsonObject.get("name").asString)
                })
                productArr.add(it.asJsonObject.get("product_id").asString)
            }

            // 筛选掉已选的鞋子
            if (shoeId.contains(it.asJsonObject.get("product_id").asString)) {
                // Products listed in the shoe filter still appear in productList but are left out
                // of the grouped rows.
                return@forEach
            }

            //分组:先区分是否售中和即将开始的
            if (it.asJsonObject.get("public_time").asString.replace(" ", "T")
                    .let { t -> ToolUtil.stringToTime(t) } < System.currentTimeMillis()
            ) {
                // Entries whose public time has passed are ongoing and are grouped by expire time
                // into keys; the rest are upcoming and grouped by public time into futureKeys. The
                // key lists keep first-seen order, which the HashMap does not.
                val expireKey = "${sale_type_id}_${channel_id}_${
                    it.asJsonObject.get("expire_time").asString.replace(
                        "T",
                        " "
                    )
                }"
                if (listMap.containsKey(expireKey)) {
                    listMap.get(expireKey)!!.add(it.asJsonObject);
                } else {
                    listMap.put(expireKey, arrayListOf<JsonObject>(it.asJsonObject));
                    keys.add(expireKey)
                }
            } else {
                if (listMap.containsKey(key)) {
                    listMap.get(key)!!.add(it.asJsonObject)
                } else {
                    listMap.put(key, arrayListOf<JsonObject>(it.asJsonObject));
                    futureKeys.add(key)
                }
            }

        }
        // Decided on filterList, before the shoe exclusion, so the product filter button stays
        // available even when it has hidden every product.
        if (filterList.isEmpty()) {
            filterProductBtn.visibility = View.GONE
        } else {
            filterProductBtn.visibility = View.VISIBLE
        }


        //包含头便利
        var allList = arrayListOf<JsonObject>();

        val listIds = hashMapOf<String, Boolean>();

        // newCount counts headers whose key was absent from the previous load; listIds collects
        // this load's keys to become preListIds.
        var newCount = 0;
        if (keys.size > 0) {
            // header
            val groupRow = JsonObject()
            // isGroup is 1 on the ongoing group row and 0 on the upcoming one; channel headers
            // carry isChannel instead.
            groupRow.addProperty("isGroup", 1)
            groupRow.addProperty("name", "进行中")

            allList.add(groupRow)

            tabTitles.add("进行中")

            val tabRange = JsonObject()
            tabRange.addProperty("name", "进行中")
            // The ongoing tab starts at row 0, its group row; its max stays 0 unless an upcoming
            // tab after it closes the range.
            tabRange.addProperty("min", 0)
            tabRange.addProperty("max", 0)

            this.tabList.add(tabRange)

            keys.forEach { key ->
                // 填充头部
                val headerItem = JsonObject()
                val item = listMap.get(key)!!.first()
                headerItem.addProperty("isChannel", 1)
                headerItem.addProperty("channel_name", item.get("channel_name").asString)
                headerItem.addProperty(
                    "channel_img_url",
                    item.get("channel_img_url").asString
                )
                headerItem.addProperty("key", key)
                headerItem.addProperty("sale_type_name", item.get("sale_type_name").asString)
                headerItem.addProperty("expire_time", item.get("expire_time").asString)
                headerItem.addProperty("public_time", item.get("public_time").asString)

                // On reloads, a header whose key did not appear last time gets is_new and adds to
                // the toast count.
                if (!isFirstData && !this.preListIds.containsKey(key)) {
                    headerItem.addProperty("is_new", true)
                    newCount++
                }
                listIds.put(key, true)

                allList.add(headerItem)
                listMap.get(key)!!.forEach {
                    // Each product row stores its header key as pid and a key hashed from
                    // product_id and the group key; ongoing rows are never marked as reminded.
                    it.addProperty("pid", key)
                    it.addProperty("is_future", false)
                    it.addProperty(
                        "key",
                        ToolUtil.stringToHash("${it.get("product_id").asString}_${key}")
                    )
                    it.addProperty("is_remind", false)
                }

                allList.addAll(listMap.get(key)!!)

            }
        }


        if (futureKeys.size > 0) {
            // header
            val groupRow = JsonObject()
            groupRow.addProperty("isGroup", 0)
            groupRow.addProperty("name", "即将开始")

            allList.add(groupRow)

            val inTimeMap = hashMapOf<String, Int>()
            futureKeys.forEach { key ->
                // 填充头部
                val headerItem = JsonObject()
                val item = listMap.get(key)!!.first()
                headerItem.addProperty("isChannel", 1)
                headerItem.addProperty("channel_name", item.get("channel_name").asString)
                headerItem.addProperty(
                    "channel_img_url",
                    item.get("channel_img_url").asString
                )
                headerItem.addProperty("key", key)
                headerItem.addProperty("sale_type_name", item.get("sale_type_name").asString)
                headerItem.addProperty("expire_time", item.get("expire_time").asString)
                headerItem.addProperty("public_time", item.get("public_time").asString)
                headerItem.addProperty("is_future", true)
                if (!isFirstData && !this.preListIds.containsKey(key)) {
                    headerItem.addProperty("is_new", true)
                    newCount++
                }
                listIds.put(key, true)

                allList.add(headerItem)
                // Upcoming headers are bucketed by hour. For a "yyyy-MM-dd HH:mm:ss" string, the
                // first 14 characters plus "00" zero the minutes, and characters 11–16 give the
                // "HH:00" tab title. Only the first header of each hour opens a tab.
                val inTimeKey = item.get("public_time").asString.substring(0, 14) + "00"
                if (!inTimeMap.containsKey(inTimeKey)) {
                    inTimeMap.put(inTimeKey, 1)
                    if (this.tabList.isNotEmpty()) {
                        // Closing the previous tab at the new header's index keeps the ranges
                        // contiguous. Example: ongoing rows 0–6, upcoming group row 7 and a header
                        // at 8 make allList.size 9, so the ongoing tab becomes [0, 8) and the new
                        // tab starts at 8.
                        this.tabList.last().addProperty("max", allList.size - 1)
                    }

                    val tabRange = JsonObject();
                    tabRange.addProperty("name", inTimeKey.substring(11, 16))
                    tabRange.addProperty("min", allList.size - 1)
                    tabRange.addProperty("max", 0)

                    tabTitles.add(inTimeKey.substring(11, 16))
                    this.tabList.add(tabRange)
                }

                listMap.get(key)!!.forEach {
                    it.addProperty("is_future", true)
                    // is_remind is true when this same hashed key is among the ids saved under
                    // add_calendar_remind.
                    it.addProperty("key", ToolUtil.stringToHash("${it.get("product_id").asString}_${key}"))
                    it.addProperty("pid", key)
                    it.addProperty(
                        "is_remind",
                        cacheRemindIds.contains(ToolUtil.stringToHash("${it.get("product_id").asString}_${key}"))
                    )
                }

                allList.addAll(listMap.get(key)!!)
            }

            if (tabTitles.isNotEmpty()) {
               // The last tab runs to the end of the list, since allList.size is one past the last
               // row.
               this.tabList.last().addProperty("max", allList.size)
            }
        }


        // setData runs before setTabView, so the tab selection fired by adding tabs reads the new
        // tabList and rows.
        this.preListIds = listIds
        listAdapter.setData(allList)
        setTabView(tabTitles);


        // Shown only on reloads, because newCount stays 0 while isFirstData is true.
        if (newCount > 0) {
            ToolUtil.makeToast(this, "新增${newCount}条发售渠道").show()
        }


    }


    /**
     * Reloads only when the result code equals the request code set in initView: 2 from the
     * product filter, 3 from the settings filter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == 2) {
            this.getBuyListData()
        }

        if (requestCode == 3 && resultCode == 3) {
            this.getBuyListData()
        }
    }
}
