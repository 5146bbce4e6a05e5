/*
 * Robolectric tests for the today purchase list and its filter, product-shield and buy screens,
 * run against a stub backend. Filter choices and marks live as strings in PreferencesUtilCache.
 * Tests seed them with put() before a screen starts and read them back with cache(). The backend's
 * today.buy array supplies the rows and is edited before reloads. Screens are reached through the
 * next started intent. Returned results are replayed with receiveResult, using the codes the
 * screens set (2 and 3), which makes the list reload.
 */
package com.example.tanhuos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.*
import android.provider.CalendarContract
import android.view.*
import android.view.View.*
import android.widget.*
import androidx.recyclerview.widget.*
import com.example.tanhuos.ui.today.*
import com.example.tanhuos.ui.user.BuyActivity
import com.example.tanhuos.ui.view.CityView
import com.example.tanhuos.utils.*
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.text.SimpleDateFormat
import java.util.Locale

@Implements(Geocoder::class)
class ShanghaiGeocoder {
    /**
     * Ignores the coordinates and the requested count; the list always holds exactly one address.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, n: Int) = listOf(Address(Locale.CHINA).apply { locality = "上海市" })
}

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private lateinit var b: Backend
    /**
     * The live seed array, so entries changed or added here appear in the next load.
     */
    private val buy get() = b.seed["today"]!!.asJsonObject["buy"].asJsonArray
    /**
     * The string value k of buy entry i; it throws when the key is missing.
     */
    private fun e(i: Int, k: String) = buy[i].asJsonObject[k].asString

    @Before fun up() { b = Harness.backend() }
    @After fun down() = b.stop()

    private fun cache(k: String) = PreferencesUtilCache.getString(k)
    private fun put(k: String, v: String) = PreferencesUtilCache.saveValue(k, v)
    private fun Activity.v(id: Int): View = findViewById(id)
    private fun View.v(id: Int): View = findViewById(id)
    private fun list() = Harness.start(TodayListActivity::class.java)
    /**
     * Asserts that the next started intent targets cls and starts it. The intent is returned too,
     * so a test can feed a result back through receiveResult.
     */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): Pair<T, Intent> {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Harness.start(cls, i) to i
    }
    /**
     * Builds a holder of the view type at position i and binds it, so rows off screen and headers
     * can be read and clicked.
     */
    private fun row(a: Activity, i: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.list_view); val ad = rv.adapter!!
        return ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }
    /**
     * Joins all TextView texts depth-first with "|". Other leaf views add an empty segment, so a
     * group of TextView "A", an ImageView and TextView "B" gives "A||B".
     */
    private fun text(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("|") { text(v.getChildAt(it)) } else (v as? TextView)?.text?.toString() ?: ""
    private fun rows(a: Activity) = (0 until a.findViewById<RecyclerView>(R.id.list_view).adapter!!.itemCount).map { text(row(a, it)) }
    /**
     * The first position whose joined text contains s, or -1 when none does.
     */
    private fun rowOf(a: Activity, s: String) = rows(a).indexOfFirst { it.contains(s) }
    private fun tip(a: Activity) = a.findViewById<TextView>(R.id.tip_description).text
    /**
     * Opens MainActivity on its fourth tab, index 3.
     */
    private fun userTab(): MainActivity = Harness.start(MainActivity::class.java).also {
        it.findViewById<TabHost>(R.id.tv_tab_host).tabWidget.getChildAt(3).performClick(); Harness.settle()
    }

    /**
     * Seeds the channel, area and shoe filters before the list loads from the user tab, then
     * checks the filtered rows, the in-progress row's progress bar and the tab labels.
     */
    @Test fun userTabOpensListThatGroupsAndFilters() {
        put("today_filter_channel", "1,2,4")
        put("today_filter_area", "1")
        put("today_filter_shoes", "p106")
        val m = userTab()
        m.v(R.id.user_today).performClick()
        val a = open(m, TodayListActivity::class.java).first
        val r = rows(a).joinToString()
        // joinToString puts ", " between rows, so the first row's text is only the in-progress
        // header word.
        assertTrue(r.startsWith("进行中,"))
        listOf("官网商城", "淘宝旗舰店", "即将开始", "官网小程序", "线下门店", "缓震跑鞋 银灰").forEach { assertTrue(it, it in r) }
        listOf("京东", "淘宝会员店", "荧光绿", "老爹鞋", "帆布鞋").forEach { assertFalse(it, it in r) }
        // Row 1 is the first channel under the in-progress header; it shows a progress bar and a
        // remaining-time label.
        val ch = row(a, 1)
        assertEquals(VISIBLE, ch.v(R.id.item_progress).visibility)
        assertTrue(ch.findViewById<TextView>(R.id.item_time).text.startsWith("剩余"))
        val tabs = a.findViewById<TabLayout>(R.id.tab_bar)
        // The tab label is buy[4]'s public time rounded down to the hour; the space becomes "T"
        // before parsing, and a time of 14:37 gives "14:00".
        val hour = SimpleDateFormat("HH:00", Locale.US).format(ToolUtil.stringToTime(e(4, "public_time").replace(" ", "T")))
        // Only two groups are left after filtering, so there are two tabs.
        assertEquals(listOf("进行中", hour), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    }

    @Test fun tabsFollowTheList() {
        val a = list()
        val tabs = a.findViewById<TabLayout>(R.id.tab_bar)
        val lm = a.findViewById<RecyclerView>(R.id.list_view).layoutManager as LinearLayoutManager
        // Selecting tab 2 scrolls the list to the first row of its group.
        tabs.getTabAt(2)!!.select(); Harness.idle()
        assertEquals(rowOf(a, "淘宝会员店"), lm.findFirstVisibleItemPosition())
        // Scrolling back to the top moves the selection back to tab 0.
        lm.scrollToPosition(0); Harness.idle()
        assertEquals(0, tabs.selectedTabPosition)
    }

    /**
     * After a reload, a channel the list had not seen before gets the new icon and a toast counts
     * it. Channels already known stay unmarked.
     */
    @Test fun reloadMarksNewChannels() {
        val a = list()
        assertEquals(INVISIBLE, row(a, 1).v(R.id.item_new_icon).visibility)
        // A copy of buy[5] with a new channel id and name stands for a newly added channel.
        buy.add(buy[5].asJsonObject.deepCopy().apply { addProperty("channel_id", "c13"); addProperty("channel_name", "官网新渠道") })
        a.v(R.id.bar_setting).performClick()
        // Result code 3 from the filter screen makes the list reload from the backend.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, 3, null); Harness.settle()
        assertEquals("新增1条发售渠道", ShadowToast.getTextOfLatestToast())
        assertEquals(VISIBLE, row(a, rowOf(a, "官网新渠道")).v(R.id.item_new_icon).visibility)
        assertEquals(INVISIBLE, row(a, 1).v(R.id.item_new_icon).visibility)
    }

    /**
     * Finished marks are kept for seven days. A mark is keyed by sale type, channel id and expire
     * time and stored with its timestamp under today_buy_finish.
     */
    @Test fun checkMarkKeptSevenDays() {
        val k = { i: Int -> "${e(i, "sale_type_id")}_${e(i, "channel_id")}_${e(i, "expire_time")}" }
        val now = System.currentTimeMillis()
        // Entry 0 was marked 8 days ago and entry 2 one day ago.
        put("today_buy_finish", """[{"t":${now - 8 * 86400000L},"k":"${k(0)}"},{"t":${now - 86400000L},"k":"${k(2)}"}]""")
        val a = list()
        val box = { s: String -> row(a, rowOf(a, s)).findViewById<CheckBox>(R.id.item_checkbox) }
        // The 8-day-old mark is dropped on load, so entry 0's box starts unchecked while entry 2's
        // stays checked.
        assertFalse(box("官网商城").isChecked)
        assertTrue(box("淘宝旗舰店").isChecked)
        // The box is set pressed before the click, as a touch would leave it.
        box("官网商城").apply { isPressed = true; performClick() }
        assertTrue(box("官网商城").isChecked)
        val saved = JsonParser.parseString(cache("today_buy_finish")).asJsonArray.map { it.asJsonObject["k"].asString }
        // The kept mark stays first and the new mark is added after it; the expired copy of the
        // same key is gone.
        assertEquals(listOf(k(2), k(0)), saved)
        val ad = a.findViewById<RecyclerView>(R.id.list_view).adapter!!
        var end = 0
        // Records p + n of the last range-change notice, so end equals itemCount only when that
        // notice covers the list through its last row.
        ad.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onItemRangeChanged(p: Int, n: Int) { end = p + n } })
        box("京东秒杀").apply { isPressed = true; performClick() }
        assertEquals(ad.itemCount, end)
    }

    /**
     * The remind button appears only for some rows. It starts a calendar insert and then turns
     * red. A second tap starts nothing, and the mark survives into a new list screen. Tapping the
     * row itself opens the product URL.
     */
    @Test fun remindAndProductTap() {
        val a = list()
        val i = rowOf(a, "缓震跑鞋 银灰")
        assertEquals(INVISIBLE, row(a, rowOf(a, "复古跑鞋 白红")).v(R.id.item_remind_click).visibility)
        row(a, i).v(R.id.item_remind_click).performClick()
        val ev = shadowOf(a).nextStartedActivity
        val at = ToolUtil.stringToTime(e(4, "public_time").replace(" ", "T"))
        // The event begins 15 minutes, 900000 ms, before buy[4]'s public time.
        assertEquals(at - 15 * 60000, ev.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        // The title is the product name, then the MM-dd HH:mm time, then the sale type, each on
        // its own line.
        assertEquals("缓震跑鞋 银灰\n${SimpleDateFormat("MM-dd HH:mm", Locale.US).format(at)}\n抽签", ev.getStringExtra(CalendarContract.Events.TITLE))
        row(a, i).let { r ->
            assertEquals(a.getColor(R.color.RedColor), r.findViewById<TextView>(R.id.item_remind_text).currentTextColor)
            r.v(R.id.item_remind_click).performClick()
        }
        // A row already reminded starts no second calendar event.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(1, cache("add_calendar_remind").split(",").size)
        // A new list screen reads add_calendar_remind, so the red state is kept.
        val a2 = list()
        assertEquals(a2.getColor(R.color.RedColor), row(a2, i).findViewById<TextView>(R.id.item_remind_text).currentTextColor)
        row(a2, i).performClick()
        assertEquals("https://item.example.com/p105", shadowOf(a2).nextStartedActivity.dataString)
    }

    /**
     * With coarse location granted and a last known network fix, the list resolves the city
     * through the geocoder shadow. It stores the area id as location_last_city and filters rows by
     * that area. The filter screen later shows that city as selected.
     */
    @Test @Config(shadows = [ShanghaiGeocoder::class])
    fun locationPicksTheArea() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(App.instance.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { time = 1 })
        val a = list()
        // The location lookup and the load are asynchronous; more than one row means items came in
        // under a header.
        Harness.waitFor { rows(a).size > 1 }
        assertEquals("1", PreferencesUtil.getString("location_last_city"))
        rows(a).joinToString().let { assertTrue("淘宝旗舰店" in it && "京东自营" !in it) }
        // Adds one more city under the other-cities group of the second area block; the selected
        // set must still be Shanghai alone.
        b.seed["home"]!!.asJsonObject["areas"].asJsonArray[1].asJsonObject["其他城市"].asJsonArray.add(JsonParser.parseString("""{"area_id":11,"name":"杭州"}"""))
        a.v(R.id.setting_btn).performClick()
        assertEquals(listOf("上海"), cities(open(a, TodayFilterActivity::class.java).first).filter { it.isSelected }.map { (it as TextView).text })
    }

    /**
     * Tapping a selected channel or sale type removes it from the saved comma list. The screen
     * then returns code 3, and the list reloads with the new filter.
     */
    @Test fun filterTogglesSaveAndReload() {
        val a = list()
        a.v(R.id.setting_btn).performClick()
        val (f, i) = open(a, TodayFilterActivity::class.java)
        val ch = f.v(R.id.channel_container) as ViewGroup
        val sale = f.v(R.id.sale_type_container) as ViewGroup
        assertEquals(4, ch.childCount)
        assertEquals(listOf("抽签", "先到先得", "限量\n发售"), (0 until sale.childCount).map { (sale.getChildAt(it) as TextView).text })
        // Everything starts selected, so removing channel 1 leaves "2,3,4" and removing sale type
        // 2 leaves "1,3".
        ch.getChildAt(0).performClick()
        sale.getChildAt(1).performClick()
        assertEquals("2,3,4", cache("today_filter_channel"))
        assertEquals("1,3", cache("today_filter_sale"))
        assertEquals(3, shadowOf(f).resultCode)
        // Replaying code 3 to the list reloads it with the narrowed filter.
        shadowOf(a).receiveResult(i, 3, null); Harness.settle()
        rows(a).joinToString().let { assertTrue("京东自营" in it && "官网" !in it && "淘宝旗舰店" !in it) }
    }

    /**
     * Switches the filter to its city tab and finds the CityView page. Its first child holds one
     * ViewGroup per row; the children of those rows are flattened into one list, and any non-group
     * child is skipped.
     */
    private fun cities(f: Activity): List<View> {
        f.findViewById<TabLayout>(R.id.tab_bar).getTabAt(1)!!.select(); Harness.idle()
        val pager = f.v(R.id.page_view) as ViewGroup
        val box = ((0 until pager.childCount).map { pager.getChildAt(it) }.first { it is CityView } as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<ViewGroup>().flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    }

    /**
     * A non-member may select three cities. The fourth tap is refused with a tip until user_level
     * is set; the buy button leads to BuyActivity.
     */
    @Test fun nonMemberPicksAtMostThreeCities() {
        val f = Harness.start(TodayFilterActivity::class.java)
        val cities = cities(f)
        assertEquals(5, cities.size)
        cities.take(3).forEach { it.performClick() }
        // Checked as a set, because the saved order follows area ids and not the tap order.
        assertEquals(setOf("2", "1", "3"), cache("today_filter_area").split(",").toSet())
        cities[3].performClick()
        assertFalse(cities[3].isSelected)
        assertEquals("非会员仅支持选择3个城市", tip(f))
        f.v(R.id.buy_member_btn).performClick()
        open(f, BuyActivity::class.java)
        PreferencesUtil.saveValue("user_level", 1f)
        // Waits real time before tapping again, then the member level lets the fourth city
        // through.
        Thread.sleep(600); cities[3].performClick()
        assertTrue(cities[3].isSelected)
    }

    /**
     * A non-member may shield ten products. Shielding saves the ids and a JSON list of them,
     * returns code 2 and shows the delete button. A member may go past the limit.
     */
    @Test fun nonMemberShieldsAtMostTenProducts() {
        // Gives buy[10] its own product id, so the product screen has an eleventh product to tap.
        buy[10].asJsonObject.addProperty("product_id", "p11")
        val a = list()
        a.v(R.id.bar_filter_product).performClick()
        val (p, i) = open(a, TodayFilterProductActivity::class.java)
        // The delete button is hidden while nothing is shielded; the eleven row taps follow.
        assertEquals(GONE, p.v(R.id.shield_delete_btn).visibility)
        (0..10).forEach { row(p, it).performClick() }
        assertEquals("非会员仅支持屏蔽10件商品", tip(p))
        // Only the first ten taps are saved, p101 through p110; the eleventh is refused with the
        // tip.
        assertEquals((101..110).map { "p$it" }.toSet(), cache("today_filter_shoes").split(",").toSet())
        assertEquals(10, JsonParser.parseString(cache("today_filter_shoes_list")).asJsonArray.size())
        assertEquals(2, shadowOf(p).resultCode)
        assertEquals(VISIBLE, p.v(R.id.shield_delete_btn).visibility)
        shadowOf(a).receiveResult(i, 2, null); Harness.settle()
        // Each row is compared by its first non-empty text; the shielded products are gone from
        // the reloaded list.
        assertEquals(listOf("即将开始", "京东秒杀", "滑板鞋 橄榄绿", "训练鞋 全黑"), rows(a).map { it.split("|").first { s -> s.isNotEmpty() } })
        PreferencesUtil.saveValue("user_level", 1f)
        // Once user_level is 1, the eleventh product can be shielded.
        row(p, 10).performClick()
        assertEquals(11, cache("today_filter_shoes").split(",").size)
    }

    /**
     * The shield list shows the saved products; tapping one removes it from the list and the pref
     * and returns code 3. On receiving it, the product screen sets code 2 and updates its row
     * icons.
     */
    @Test fun shieldListRemovesOne() {
        put("today_filter_shoes", "p101,p102")
        put("today_filter_shoes_list", """[{"id":"p101","name":"复古跑鞋 白红","url":""},{"id":"p102","name":"复古跑鞋 黑白","url":""}]""")
        val a = list()
        a.v(R.id.bar_filter_product).performClick()
        val p = open(a, TodayFilterProductActivity::class.java).first
        p.v(R.id.shield_delete_btn).performClick()
        val (s, i) = open(p, TodayShieldShoes::class.java)
        // This list_view is a plain ViewGroup with one child per shielded product.
        val l = s.findViewById<ViewGroup>(R.id.list_view)
        assertEquals(2, l.childCount)
        l.getChildAt(0).performClick()
        assertEquals(1, l.childCount)
        assertTrue(text(l.getChildAt(0)).contains("复古跑鞋 黑白"))
        assertEquals("p102", cache("today_filter_shoes"))
        // Code 3 tells the product screen that the shield list changed.
        assertEquals(3, shadowOf(s).resultCode)
        shadowOf(p).receiveResult(i, 3, null)
        assertEquals(2, shadowOf(p).resultCode)
        // Rows 0 and 1 are p101 and p102; only the one still shielded shows its icon.
        assertEquals(listOf(INVISIBLE, VISIBLE), (0..1).map { row(p, it).v(R.id.item_icon).visibility })
    }

    /**
     * Buying from the user tab against the stub leaves payment unfinished; a toast reports it and
     * user_level stays 0.
     */
    @Test fun buyFromUserTabStaysUnpaid() {
        val m = userTab()
        m.v(R.id.user_buy).performClick()
        val buyScreen = open(m, BuyActivity::class.java).first
        buyScreen.v(R.id.buy_btn).performClick(); Harness.settle()
        assertEquals("支付未完成，未开通会员", ShadowToast.getTextOfLatestToast())
        assertEquals(0f, PreferencesUtil.getFloat("user_level"))
    }
}
