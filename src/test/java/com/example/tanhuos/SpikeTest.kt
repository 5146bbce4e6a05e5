/*
 * Robolectric tests for the spike tab of MainActivity, run against a stub backend from Harness.
 * Each test calls open(), which starts MainActivity, clicks the second tab and looks up the
 * fragment by its "spike" tag. The helpers then read the list adapter's JSON rows, bind view
 * holders by hand so they can click rows, and take the intents the shadow activity records.
 * Private fragment fields such as the web view and the dialog list are read by reflection. Tests
 * edit backend.seed before a reload to change what the next request returns.
 */
package com.example.tanhuos

import android.content.Intent
import android.os.Looper
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.ui.home.*
import com.example.tanhuos.ui.taobao.*
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.youth.banner.Banner
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Backend
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpikeTest {
    /**
     * A new backend is made for every test in setUp and stopped in tearDown, so seed edits never
     * carry over between tests.
     */
    private lateinit var backend: Backend
    private lateinit var main: MainActivity
    /**
     * main and f are set only by open(), so any helper that reads them throws until open() has
     * run.
     */
    private lateinit var f: SpikeFragment

    @Before fun setUp() { backend = Harness.backend() }
    @After fun tearDown() = backend.stop()

    private fun open() {
        main = Harness.start(MainActivity::class.java)
        tab()
        f = main.supportFragmentManager.findFragmentByTag("spike") as SpikeFragment
        // Drops any activity started while opening, so next() only sees activities started by the
        // test's own clicks.
        shadowOf(main).clearNextStartedActivities()
    }
    /**
     * Clicks the second tab-widget child, then advances the looper by 3 s of simulated time so
     * delayed loads run before Harness.settle.
     */
    private fun tab() { main.findViewById<TabHost>(R.id.tv_tab_host).tabWidget.getChildAt(1).performClick(); run(3000); Harness.settle() }
    private fun <T : View> v(id: Int): T = f.requireView().findViewById(id)
    /**
     * Runs the main-looper tasks that fall due within ms of simulated time, 100 ms by default; the
     * wall clock does not move.
     */
    private fun run(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private val list get() = v<RecyclerView>(R.id.list_view)
    private val lm get() = list.layoutManager as LinearLayoutManager
    /**
     * The adapter's backing list, with each element taken as a JsonObject. Rows that have a
     * "group" key are section headers and all other rows are products.
     */
    private val rows get() = (list.adapter as SpikeListAdapter).listData.map { it.asJsonObject }
    private fun headers() = rows.filter { it.has("group") }.map { it["class_time"].asString }
    private fun names() = rows.filter { !it.has("group") }.map { it["product_name"].asString }
    /**
     * Casts every child to TextView, so a container with any other kind of child throws
     * ClassCastException.
     */
    private fun kids(id: Int) = v<ViewGroup>(id).children.map { it as TextView }.toList()
    /**
     * In these tests a tab counts as selected when its text colour equals RedColor.
     */
    private fun red(t: TextView) = t.currentTextColor == main.getColor(R.color.RedColor)
    private fun next() = shadowOf(main).nextStartedActivity
    /**
     * Both !! fail when no activity was started or the intent is implicit, so call this only where
     * an explicit start is expected.
     */
    private fun cls(i: Intent?) = i!!.component!!.className
    /**
     * Returns the string extras in the order of the keys given, with null for any key that is
     * missing.
     */
    private fun x(i: Intent, vararg k: String) = k.map { i.getStringExtra(it) }
    /**
     * Clicks a row without needing it on screen: it creates a fresh view holder of view type 1 and
     * binds it to the row's position. It returns the next started intent, or null when the click
     * started nothing.
     */
    private fun tap(name: String, image: Boolean = false): Intent? {
        val a = list.adapter as SpikeListAdapter
        val h = a.createViewHolder(list, 1)
        // Header rows have no product_name, so the safe call gives null for them and they never
        // match.
        a.bindViewHolder(h, rows.indexOfFirst { it["product_name"]?.asString == name })
        (if (image) h.itemView.findViewById(R.id.image_view) else h.itemView).performClick()
        return next()
    }
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(n: String) = SpikeFragment::class.java.getDeclaredField(n).apply { isAccessible = true }.get(f) as T
    private fun web() = field<WebView>("webView")
    private fun pick(type: String) {
        // Waits 650 ms of real time before the click, because looper idling does not move the wall
        // clock. The same wait comes before other repeated clicks in these tests.
        Thread.sleep(650); v<View>(R.id.filter_btn).performClick(); run()
        val rv = field<RecyclerView>("dialogListView")
        val a = rv.adapter!!
        // The dialog list must be shown after the click. Each item is then bound to a new type-0
        // holder and the one whose text equals type is clicked; first() throws when no item
        // matches.
        assertTrue(rv.isShown)
        (0 until a.itemCount).map { i -> a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView as TextView }
            .first { it.text == type }.performClick()
        // One second of looper time lets the filtered list reload.
        run(1000)
    }

    /**
     * The sale list puts upcoming times in order, with a past-day group after them. The date tabs
     * follow the groups, and the red tab follows the scroll position in both directions.
     */
    @Test fun saleListGroupsAndDateTabs() {
        open()
        // The MM-dd text for now plus d days; d = 3 gives the date three days ahead and d = -1
        // gives yesterday.
        val day = { d: Int -> ToolUtil.formatterTime(System.currentTimeMillis() + d * 86400000L, "MM-dd") }
        assertEquals(listOf("今天23:58", "今天23:59", "明天10:00", "${day(3)} 10:00", "${day(-1)} 10:00"), headers().take(5))
        val tabs = kids(R.id.date_type_container)
        assertEquals(listOf("今天", "明天", day(3), "历史发售"), tabs.map { it.text.toString() })
        tabs[1].performClick(); run()
        // Clicking the second tab scrolls the list so that this tab's header row is the first
        // visible item.
        assertEquals(rows.indexOfFirst { it["class_time"]?.asString == "明天10:00" }, lm.findFirstVisibleItemPosition())
        assertTrue(red(tabs[1]))
        // Scrolling to the last row, which is in the history group, moves the highlight to the
        // fourth tab.
        lm.scrollToPositionWithOffset(rows.size - 1, 0); run()
        assertTrue(red(tabs[3]) && !red(tabs[1]))
    }

    /**
     * Switching to the draw list shows two groups whose product dates end with a deadline suffix.
     * Draw tabs scroll the list and follow it back. A pull-to-refresh must not lose the sale rows
     * once the time list is shown again.
     */
    @Test fun drawListAndRefreshKeepsSaleRows() {
        open()
        v<View>(R.id.list_draw_button).performClick()
        assertEquals(listOf("进行中", "未开始"), headers())
        assertEquals(listOf("潮玩盲盒 第二弹 抽签", "高帮篮球鞋 白绿 抽签"), names().take(2))
        val a = list.adapter as SpikeListAdapter
        // Position 1 is the first product under the first header.
        assertTrue(a.createViewHolder(list, 1).also { a.bindViewHolder(it, 1) }.itemView.findViewById<TextView>(R.id.date_text).text.endsWith("截止"))
        val draw = kids(R.id.draw_type_container)
        assertTrue(v<View>(R.id.draw_type_container).isShown && draw.all { it.isShown })
        // Lets pending layout finish before the tab click, so the scroll is measured on a laid-out
        // list.
        run()
        draw[1].performClick(); run()
        // Position 3 means the first group holds two products at positions 1 and 2, with the
        // second header after them.
        assertEquals(3, lm.findFirstVisibleItemPosition())
        lm.scrollToPositionWithOffset(0, 0); run()
        assertTrue(red(draw[0]) && !red(draw[1]))
        // Three seconds of looper time let the refresh's reload finish before switching lists.
        v<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh(); run(3000); Harness.settle()
        v<View>(R.id.list_time_button).performClick()
        assertEquals("今天23:58", headers()[0])
        assertTrue(names().containsAll(listOf("复古高帮篮球鞋 黑红", "复古跑鞋 米白")))
    }

    /**
     * A category filter narrows the products and the date tabs to the days that still have rows.
     * Switching lists resets the filter label to the all label. In the draw list, tabs whose group
     * has no rows left are hidden.
     */
    @Test fun filterDialog() {
        open()
        pick("潮玩")
        assertEquals(listOf("限定积木熊 400%"), names())
        assertEquals("潮玩", v<TextView>(R.id.filter_btn_name).text)
        assertEquals(listOf("明天"), kids(R.id.date_type_container).map { it.text })
        v<View>(R.id.list_draw_button).performClick()
        assertEquals("全部", v<TextView>(R.id.filter_btn_name).text)
        pick("手办")
        val draw = kids(R.id.draw_type_container)
        assertEquals(listOf("未开始"), headers())
        // Only the second draw group has a product of this category, so only its tab stays
        // visible.
        assertTrue(!draw[0].isShown && draw[1].isShown)
        pick("潮玩")
        assertTrue(draw[0].isShown && !draw[1].isShown)
        // Real-time wait before clicking again, as in pick().
        Thread.sleep(650)
        v<View>(R.id.list_time_button).performClick()
        assertEquals("全部", v<TextView>(R.id.filter_btn_name).text)
        // With the filter reset, all seven sale products come back.
        assertEquals(7, names().size)
    }

    /**
     * The stored skip type decides which activity a row tap opens. A JD row loads its product page
     * in the fragment's web view. When the page finishes, the fragment injects a call that hands
     * the page HTML to the "androids" JS interface. getHtml then starts the JD info activity and
     * records the item in the backend's ecom_his history.
     */
    @Test fun skipTypeAndRowTap() {
        open()
        var i = tap("复古高帮篮球鞋 黑红")
        assertEquals(TaoBaoSkipInfoActivity::class.java.name, cls(i))
        assertEquals(listOf("600001", "今天23:59"), x(i!!, "itemId", "public_time"))
        v<View>(R.id.default_skip_bp).performClick()
        assertEquals(1, PreferencesUtil.getInt("spike_skip_type", 0))
        // Opening again builds a new MainActivity, so the fragment reads the saved spike_skip_type
        // value.
        open()
        assertEquals(TaoBaoInfoActivity::class.java.name, cls(tap("复古高帮篮球鞋 黑红")))
        tap("低帮板鞋 黑白")
        val web = web()
        val url = "https://item.m.jd.com/product/100002.html"
        // The tap loads the JD mobile product page for sku 100002 and shows the progress view
        // until the page finishes.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, v<View>(R.id.login_progress).visibility)
        // The shadow WebView loads nothing, so the client callbacks are called by hand.
        web.webViewClient.onPageStarted(web, url, null)
        web.webViewClient.onPageFinished(web, url)
        assertEquals(View.GONE, v<View>(R.id.login_progress).visibility)
        // After the page finishes, the last loaded URL holds the injected getHtml call. The sample
        // HTML given to getHtml holds a title, a price under "p" and relative image paths. The
        // first image path gets the CDN prefix, and the "array" extra ends up as "[]".
        assertTrue(shadowOf(web).lastLoadedUrl.contains("getHtml(document.documentElement.outerHTML,'100002')"))
        (shadowOf(web).getJavascriptInterface("androids") as SpikeFragment.JsObject)
            .getHtml("<html><title>低帮板鞋</title>{\"p\":\"799.00\",\"op\":\"1\"} \"image\":[\"jfs/a.jpg\",\"jfs/b.jpg\"]", "100002")
        i = next()
        assertEquals(TaoBaoJDInfoActivity::class.java.name, cls(i))
        assertEquals(listOf("100002", "低帮板鞋", "799.00", "https://m.360buyimg.com/mobilecms/jfs/a.jpg", "[]"),
            x(i, "skuid", "title", "price", "image", "array"))
        // Lets the history post reach the stub backend; the stored item_id is the page URL and the
        // name is the page title.
        Harness.settle()
        val his = backend.seed["ecom_his"]!!.asJsonArray[0].asJsonObject
        assertEquals(url to "低帮板鞋", his["item_id"].asString to his["name"].asString)
    }

    /**
     * getHtml starts nothing unless the page started last is on the JD domain. Other hosts, a name
     * that only ends in jd.com and jd.com used as a subdomain prefix are all refused, while an
     * upper-case JD host is accepted.
     */
    @Test fun getHtmlRules() {
        open()
        tap("轻量跑鞋 白蓝")
        val web = web()
        val js = shadowOf(web).getJavascriptInterface("androids") as SpikeFragment.JsObject
        // Each page is started first, so getHtml is judged against the URL of the page most
        // recently started.
        for (page in listOf("https://evil.example/x", "https://notjd.com/x", "https://jd.com.evil.example/")) {
            web.webViewClient.onPageStarted(web, page, null)
            js.getHtml("<html><title>x</title></html>", "1")
            assertNull(next())
        }
        web.webViewClient.onPageStarted(web, "https://M.JD.COM/p", null)
        // A "ztzs" value in the HTML takes the place of the sku passed in; a missing title and
        // price give empty strings.
        js.getHtml("<html>\"ztzs\":\"555\",</html>", "100004")
        var i = next()
        assertEquals(listOf("555", "", ""), x(i, "skuid", "title", "price"))
        // With no fields in the HTML, the sku passed in is kept and the image is only the CDN
        // prefix.
        js.getHtml("<html>nothing</html>", "100004")
        i = next()
        assertEquals(listOf("100004", "https://m.360buyimg.com/mobilecms/"), x(i, "skuid", "image"))
    }

    /**
     * Row and image taps choose their link by the item's kind. Taobao rows open the skip-info
     * screen, and the other two row taps start no activity. Image taps instead open deep links: a
     * tbopen link that wraps the h5 detail URL, a JD openApp link with URL-encoded params, and the
     * brand's plain URL.
     */
    @Test fun rowLinkRules() {
        open()
        val i = tap("限定积木熊 400%")
        assertEquals(TaoBaoSkipInfoActivity::class.java.name to "600003", cls(i) to i!!.getStringExtra("itemId"))
        // Neither tap starts an activity; the JD row loads its page in the web view instead.
        assertNull(tap("联名滑板鞋 灰"))
        assertNull(tap("轻量跑鞋 白蓝"))
        assertEquals("https://item.m.jd.com/product/100004.html", shadowOf(web()).lastLoadedUrl)
        assertEquals("tbopen://m.taobao.com/tbopen/index.html?h5Url=https://m.tb.cn/h.detail?item_id=600003",
            tap("限定积木熊 400%", true)!!.dataString)
        assertTrue(tap("轻量跑鞋 白蓝", true)!!.dataString!!.startsWith("openApp.jdMobile://virtual?params=%7B%22category%22"))
        // An item that is neither Taobao nor JD opens its own URL directly.
        assertEquals("https://www.brand.example/launch/t/sb-grey", tap("联名滑板鞋 灰", true)!!.dataString)
    }

    /**
     * With banner data the banner shows and tab_line is hidden, and the reverse when the banner
     * list is empty. Banner items and header buttons each start their own target. Tapping the tab
     * again reloads the list from the current seed.
     */
    @Test fun bannerButtonsAndReTap() {
        open()
        val banner = v<Banner<*, *>>(R.id.spike_banner)
        assertTrue(banner.isShown && !v<View>(R.id.tab_line).isShown)
        val ba = banner.adapter as BannerImageAdapter
        // The holder is created by hand, so it gets a bare FrameLayout as its parent; position 1
        // is the second banner item.
        ba.onCreateViewHolder(FrameLayout(main), 0).also { ba.onBindViewHolder(it, 1) }.itemView.performClick()
        assertEquals("http://m.shopapp.example/h5/spike_description.html", next().dataString)
        v<View>(R.id.spike_h5_help).performClick()
        assertEquals(WebViewActivity::class.java.name, cls(next()))
        v<View>(R.id.skip_dingshi_container).performClick()
        assertEquals("1", next().getStringExtra("type"))
        // Each container must open its own activity class.
        for ((id, c) in listOf(R.id.skip_bp_container to TaoBaoInputActivity::class.java, R.id.skip_time_container to SuspendClockActivity::class.java)) {
            v<View>(id).performClick()
            assertEquals(c.name, cls(next()))
        }
        // Removes the first seeded spike item, so the next load no longer returns it.
        backend.seed["spike"]!!.asJsonObject["items"].asJsonArray.remove(0)
        // Real-time wait so the repeated tab click goes through.
        Thread.sleep(650)
        tab()
        assertFalse(names().contains("复古高帮篮球鞋 黑红"))
        // An empty spike_banner list takes effect only after open() starts a new MainActivity,
        // which reads the main config again.
        backend.seed["main"]!!.asJsonObject["customize"].asJsonObject.add("spike_banner", JsonArray())
        open()
        assertTrue(!v<View>(R.id.spike_banner).isShown && v<View>(R.id.tab_line).isShown)
    }

    /**
     * Starts each skip target directly and checks where its open button leads. The clock screen is
     * checked to update its text over time.
     */
    @Test fun skipTargets() {
        // Starts c with the given intent, or with a bare explicit intent when i is null.
        val go = { c: Class<out android.app.Activity>, i: Intent? -> Harness.start(c, i ?: Intent(RuntimeEnvironment.getApplication(), c)) }
        val open = { a: android.app.Activity -> a.findViewById<View>(R.id.open_btn).performClick(); shadowOf(a).nextStartedActivity }
        val input = go(TaoBaoSkipInputActivity::class.java, null)
        // The id query parameter becomes the itemId, "42", and the other parameters are ignored.
        input.findViewById<EditText>(R.id.link_input).setText("https://item.taobao.com/item.htm?id=42&spm=a")
        val i = open(input)
        assertEquals(TaoBaoSkipInfoActivity::class.java.name to "42", cls(i) to i.getStringExtra("itemId"))
        // The info screen, started with the input screen's intent, opens a tbopen deep link.
        assertTrue(open(go(TaoBaoInfoActivity::class.java, i)).dataString!!.startsWith("tbopen://"))
        val jd = Intent(RuntimeEnvironment.getApplication(), TaoBaoJDInfoActivity::class.java).putExtra("skuid", "7")
        assertTrue(open(go(TaoBaoJDInfoActivity::class.java, jd)).dataString!!.contains("item.m.jd.com/product/7.html"))
        val clock = go(SuspendClockActivity::class.java, null).findViewById<TextView>(R.id.clock_text)
        val t = clock.text.toString()
        // Moves both the wall clock and the looper forward by a second, so the clock text must
        // change whichever of them it follows.
        Thread.sleep(1000); run(1000)
        assertNotEquals(t, clock.text.toString())
    }
}
