/*
 * Runs the home screen's calendar and city tabs against a fresh Backend seeded with goods, reading
 * screens as lists of visible texts. After each start or reload the decor view is measured and
 * laid out again so the RecyclerViews bind their rows. opened pops the newest started intent, so
 * each tap's target can be checked on its own.
 */
package com.example.tanhuos

import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.home.CityActivity
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.utils.EventBusUtils
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.PreferencesUtilCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var b: Backend
    @Before fun up() { b = Harness.backend() }
    @After fun down() = b.stop()

    private fun lay(a: Activity) = a.window.decorView.run {
        // A fixed 1080 by 8000 px frame, tall enough for whole lists to bind, whatever the test
        // screen size.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }
    /**
     * Depth-first over shown views only; a hidden view drops its whole subtree.
     */
    private fun views(v: View): List<View> = if (!v.isShown) listOf() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Exact text match; throws NoSuchElementException when nothing matches, failing the test at
     * that point.
     */
    private fun view(v: View, text: String) = views(v).first { it is TextView && it.text == text }
    /**
     * Each call removes the intent it returns; null when no activity was started since.
     */
    private fun opened(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    // MainActivity may offer an upgrade at start (one launch in four): drop what it opened
    private fun home(): Activity = Harness.start(MainActivity::class.java).also { lay(it); shadowOf(it).clearNextStartedActivities() }
    /**
     * Switches to the city tab and lays out again so its list has rows.
     */
    private fun cityTab(main: Activity): RecyclerView {
        main.findViewById<View>(R.id.home_tab_city).performClick()
        lay(main)
        return main.findViewById(R.id.home_city_list)
    }

    @Test fun calendarGroupsHotStripAndDetail() {
        val main = home()
        val list = main.findViewById<View>(R.id.home_calendar_list)
        val t = texts(list)
        assertEquals("近期热门", t[0])
        // The trailing space in 正在发售 is part of the label text.
        assertTrue(t.containsAll(listOf("正在发售 ", "ING", "¥799", "$130", "18000", "3000")))
        assertFalse(t.any { it.contains("徒步鞋") }) // next month
        // the hot strip: hot items from today on only
        val strip = views(list).filterIsInstance<LinearLayout>().first { it.id == R.id.calendar_item_hot_header_layout }
        val hot = texts(strip)
        assertEquals("低帮板鞋 黑白", hot[0])
        assertFalse("复古高帮篮球鞋 黑红" in hot)
        strip.getChildAt(0).performClick()
        assertEquals("HM1002-100", opened(main)!!.getStringExtra("goods_code"))
        // counts only when positive
        val row = view(list, "轻量跑鞋 白蓝").parent as View
        assertEquals(View.GONE, row.findViewById<View>(R.id.calendar_item_sale).visibility)
        (row.parent.parent as View).performClick()
        val intent = opened(main)!!
        assertEquals(GoodsDetailActivity::class.java.name, intent.component!!.className)
        // The detail screen starts from the very intent the list produced, so its extras decide
        // what it loads.
        val detail = Harness.start(GoodsDetailActivity::class.java, intent)
        assertEquals("轻量跑鞋 白蓝", detail.findViewById<TextView>(R.id.goods_detail_name).text)
        assertEquals("$130", detail.findViewById<TextView>(R.id.goods_detail_price).text)
    }

    @Test fun notSubscribedThenCityActivityAndListFollows() {
        val main = home()
        var city = cityTab(main)
        assertTrue("未订阅城市" in texts(city))
        view(city, "订阅城市").performClick()
        val intent = opened(main)!!
        assertEquals(CityActivity::class.java.name, intent.component!!.className)
        val pick = Harness.start(CityActivity::class.java, intent)
        // Picking 成都 updates the same city list in place; the reference taken before still shows
        // the result.
        view(pick.window.decorView, "成都").performClick()
        Harness.settle(); lay(main)
        assertEquals(listOf("暂无发售信息"), texts(city))
        main.findViewById<View>(R.id.home_city_button).performClick()
        assertEquals(CityActivity::class.java.name, opened(main)!!.component!!.className)
        // The first CityActivity is still alive and is tapped again; the second intent is only
        // checked for its target.
        view(pick.window.decorView, "上海").performClick()
        Harness.settle(); lay(main)
        assertTrue(texts(city).containsAll(listOf("低帮板鞋 黑白", "城市限定跑鞋")))
    }

    @Test fun cityRowsExpandAndRemind() {
        // Subscribes area 1 on the Backend before home starts, so the city tab loads as
        // subscribed; settle waits for the PUT.
        HttpHelps.get().putJsonObject("/user/area", mapOf("area_id" to "1", "is_sub" to true))
        Harness.settle()
        val main = home()
        val city = cityTab(main)
        val t = texts(city)
        // The second row has no goods code or price, hence the empty string and no price entry.
        assertEquals(listOf("低帮板鞋 黑白", "HM1002-100", "¥799", "2条发售信息", "城市限定跑鞋", "", "1条发售信息"), t)
        // no goods code: no detail
        view(city, "城市限定跑鞋").performClick()
        assertNull(opened(main))
        view(city, "低帮板鞋 黑白").performClick()
        assertEquals("HM1002-100", opened(main)!!.getStringExtra("goods_code"))
        // a tap expands the row's channels, 96dp each
        city.getChildAt(0).performClick(); Harness.idle(); lay(main)
        val channels = city.getChildAt(0).findViewById<RecyclerView>(R.id.home_city_goods_channels)
        assertEquals(2, channels.childCount)
        // Two channels at 96dp each, compared in px within 2.
        assertEquals(2 * 96 * main.resources.displayMetrics.density, channels.height.toFloat(), 2f)
        view(channels, "提醒").performClick()
        val insert = opened(main)!!
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertTrue(insert.getStringExtra(CalendarContract.Events.TITLE)!!.startsWith("低帮板鞋 黑白\n"))
        // The reminder is recorded in the cache preferences under add_calendar_remind.
        assertTrue(PreferencesUtilCache.getString("add_calendar_remind").isNotEmpty())
        // reloading keeps it marked as reminded
        EventBusUtils.post(EventCode.CHANGE_TAN_HOME)
        Harness.settle(); lay(main)
        city.getChildAt(0).performClick(); Harness.idle(); lay(main)
        // After the reload the first channel reads 已提醒 and the other still reads 提醒.
        assertEquals(listOf("已提醒", "提醒"), texts(city).filter { it.endsWith("提醒") })
    }
}
