/*
 * Runs MainActivity's tabs, radar drawer, log bar, notice dialog, upgrade flow and user tab
 * against a fresh Backend. The test registers itself on EventBus so every EventMessage lands in
 * events, and codes filters them to check what the activity posted. Activities come from main and
 * are kept in ctls for tearDown to destroy. Most steps are a click followed by Harness.settle, so
 * backend answers and posted callbacks have run before asserting.
 */
package com.example.tanhuos

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.service.DownloadService
import com.example.tanhuos.ui.channel.ChannelActivity
import com.example.tanhuos.ui.radar.RadarLogsActivity
import com.example.tanhuos.utils.EventCode
import com.example.tanhuos.utils.EventMessage
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonArray
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.io.File
import java.time.Duration

/** The main window's jobs, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    private lateinit var backend: Backend
    private val ctls = ArrayList<ActivityController<MainActivity>>()
    private val events = ArrayList<EventMessage>()

    /**
     * Default POSTING mode: delivered on the posting thread, so an event is in the list as soon as
     * the post returns.
     */
    @Subscribe fun on(e: EventMessage) { events.add(e) }

    @Before fun setUp() { backend = Harness.backend(); EventBus.getDefault().register(this) }

    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        ctls.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    /**
     * Built directly rather than through Harness.start, so these activities are ended by tearDown,
     * not by the next Harness.backend.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { ctls.add(it); Harness.settle() }.get()
    /**
     * Returns the tag of the tab that is now current, after its calls have settled.
     */
    private fun tab(m: MainActivity, i: Int) = m.findViewById<TabHost>(R.id.tv_tab_host).run { tabWidget.getChildAt(i).performClick(); Harness.settle(); currentTabTag }
    private fun codes(code: Int) = events.filter { it.code == code }.map { it.data }
    /**
     * nextStartedActivity hands out the newest intent first and removes it; reversing gives start
     * order, so last() is the most recent, and a bare call clears the queue.
     */
    private fun started(m: android.app.Activity) = generateSequence { shadowOf(m).nextStartedActivity }.toList().asReversed()
    private fun <T : View> MainActivity.v(id: Int) = findViewById<T>(id)
    /**
     * Moves the main looper's clock forward s ms, running what was posted with a delay, then
     * settles the calls those tasks made.
     */
    private fun later(s: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s)); Harness.settle() }
    private fun row(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView.also { it.performClick(); Harness.settle() }

    @Test fun tabsSwitchAndRetapPostsHomeTabClick() {
        val m = main()
        // Gives delayed work posted at start 200 ms of looper time before the tip is checked.
        later(200)
        val tip = m.v<View>(R.id.spike_tip)
        assertEquals(View.VISIBLE, tip.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, m.mDrawer!!.getDrawerLockMode(Gravity.END))
        assertEquals("spike", tab(m, 1))
        assertEquals(View.GONE, tip.visibility)
        assertTrue(PreferencesUtil.getBoolean("spike_tip_show"))
        assertEquals("radar", tab(m, 2))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, m.mDrawer!!.getDrawerLockMode(Gravity.END))
        assertEquals(listOf<Any?>(), codes(EventCode.HOME_TAB_CLICK))
        // 650 ms of real time pass before the second tap on the radar tab; only that retap posts
        // HOME_TAB_CLICK, the switch to the tab did not.
        Thread.sleep(650)
        tab(m, 2)
        assertEquals(listOf<Any?>("radar"), codes(EventCode.HOME_TAB_CLICK))
        assertEquals("user", tab(m, 3))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, m.mDrawer!!.getDrawerLockMode(Gravity.END))
    }

    @Test fun drawerChannelsDriveTheRadarList() {
        val m = main()
        tab(m, 2)
        val drawer = m.v<RecyclerView>(R.id.radar_channel_list)
        // 总览 + its entry, then the booked channels of 球鞋监控 (3) and 电商监控 (2)
        assertEquals(9, drawer.adapter!!.itemCount)
        // The first channel event lists every booked id, each in a single-item list.
        assertEquals(listOf(listOf("101"), listOf("102"), listOf("201"), listOf("202")), codes(EventCode.CHANGE_RADAR_CHANNEL).last())
        val radar = m.v<RecyclerView>(R.id.radar_list)
        assertEquals(12, radar.adapter!!.itemCount)
        radar.scrollBy(0, 400); radar.scrollBy(0, -400)
        assertEquals(listOf<Any?>(true, false), codes(EventCode.RADAR_SCROLL_STATUS))

        m.mDrawer!!.openDrawer(Gravity.END)
        row(drawer, 2)
        // Expanding a group saves the expanded names as a JSON array in channel_expand.
        assertEquals("[\"球鞋监控\"]", PreferencesUtil.getString("channel_expand"))
        row(drawer, 3)
        // Picking one channel posts its id with its name, sets the title and narrows the radar
        // list to 3 rows.
        assertEquals(listOf(listOf("101", "Nike SNKRS 中国")), codes(EventCode.CHANGE_RADAR_CHANNEL).last())
        assertEquals("Nike SNKRS 中国", m.v<TextView>(R.id.radar_title).text)
        assertEquals(3, radar.adapter!!.itemCount)
        tab(m, 3); tab(m, 2)
        assertEquals("Nike SNKRS 中国", m.v<TextView>(R.id.radar_title).text)
        row(drawer, 5)
        // Row 5 answers with the members-only toast for this user.
        assertEquals("限TAN会员浏览", ShadowToast.getTextOfLatestToast())

        // ChannelActivity books 得物新品; the drawer reloads with it, its group still expanded
        m.v<View>(R.id.radar_add_channel).performClick()
        // ChannelActivity starts from the newest intent, the one the add button produced.
        val ch = Harness.start(ChannelActivity::class.java, started(m).last())
        ch.findViewById<RecyclerView>(R.id.channel_list).findViewHolderForAdapterPosition(3)!!
            .itemView.findViewById<View>(R.id.channel_item_book).performClick()
        Harness.settle()
        ch.finish()
        Harness.settle()
        assertEquals(10, drawer.adapter!!.itemCount)
        assertEquals(36 * m.resources.displayMetrics.density, drawer.findViewHolderForAdapterPosition(5)!!.itemView.layoutParams.height.toFloat(), 1f)
    }

    @Test fun radarLogBarShowsNewestAndOpensLogs() {
        val m = main()
        tab(m, 2)
        assertEquals(View.VISIBLE, m.v<View>(R.id.radar_log).visibility)
        // The expected text comes from the Backend's own seed, so the check doesn't depend on its
        // content.
        val newest = backend.seed["main"]!!.asJsonObject["monitor_log"].asJsonArray[0].asJsonObject
        assertEquals(newest["edit_time"].asString, m.v<TextView>(R.id.radar_log_time).text)
        assertEquals(newest["content"].asString, m.v<TextView>(R.id.radar_log_content).text)
        m.v<View>(R.id.radar_log).performClick()
        val logs = Harness.start(RadarLogsActivity::class.java, started(m).last())
        assertEquals(20, logs.findViewById<RecyclerView>(R.id.radar_logs_list).adapter!!.itemCount)

        // Emptying the seed's log and posting CHANNEL_LIST_CHANGE makes the activity fetch again,
        // and with no entries the bar hides.
        backend.seed["main"]!!.asJsonObject.add("monitor_log", JsonArray())
        EventBus.getDefault().post(EventMessage(EventCode.CHANNEL_LIST_CHANGE, null))
        Harness.settle()
        assertEquals(View.GONE, m.v<View>(R.id.radar_log).visibility)
    }

    @Test fun noticeDialogAfterFiveSeconds() {
        val notices = backend.seed["main"]!!.asJsonObject["customize"].asJsonObject
        val saved = notices["app_notice"]
        notices.add("app_notice", JsonArray())
        main()
        later(5000)
        assertNull(ShadowDialog.getLatestDialog())

        notices.add("app_notice", saved)
        main()
        // 4 s of looper time shows nothing; the dialog appears only once 5 s have passed.
        later(4000)
        assertNull(ShadowDialog.getLatestDialog())
        later(1000)
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertTrue(text.startsWith("雷达频道全新升级"))
    }

    @Test fun upgradeDownloadsAndAsksToInstall() {
        val m = main()
        // Drains anything opened at start, so single() sees only the upgrade intent.
        started(m)
        ToolUtil.checkUpgrade(m); Harness.settle()
        val info = started(m).single()
        val up = Harness.start(UpgradeActivity::class.java, info)
        assertEquals("发现新版本 1.1.0", up.findViewById<TextView>(R.id.update_title).text)
        up.findViewById<View>(R.id.update_button).performClick()
        assertTrue(up.isFinishing)
        val svc = shadowOf(up).nextStartedService
        // The service gets the version with its dots removed, 1.1.0 as 110, which also names the
        // file tanhuos_110.apk.
        assertEquals("110", svc.getStringExtra("version"))
        // Driven by hand with start ids 1 and 2; the download finishes on another thread, hence
        // waitFor.
        Robolectric.buildService(DownloadService::class.java, svc).create().startCommand(0, 1)
        val app = shadowOf(m.application)
        assertTrue(Harness.waitFor { app.peekNextStartedActivity() != null })
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("tanhuos 1.1.0", File(m.filesDir, "tanhuos_110.apk").readText())
        Robolectric.buildService(DownloadService::class.java, Intent(svc).putExtra("version", "100")).create().startCommand(0, 2)
        assertTrue(Harness.waitFor { ShadowToast.getTextOfLatestToast() == "下载失败" })
        assertNull(app.peekNextStartedActivity())

        val up2 = Harness.start(UpgradeActivity::class.java, info)
        up2.findViewById<View>(R.id.update_layout).performClick()
        assertTrue(up2.isFinishing)
    }

    @Test fun userInfoPublishIntentAndBack() {
        backend.userLevel = 2f
        val m = main()
        assertEquals(2f, PreferencesUtil.getFloat("user_level"))
        tab(m, 3)
        assertEquals("探货用户_20391", m.v<TextView>(R.id.user_name).text)
        started(m)
        listOf(R.id.user_today, R.id.user_recom, R.id.user_shield, R.id.user_contact, R.id.user_buy).forEach { m.v<View>(it).performClick() }
        assertEquals(listOf("TodayListActivity", "GoodRecomActivity", "ShieldListActivity", "SmsContactInfoActivity", "BuyActivity"),
            started(m).map { it.component!!.shortClassName.substringAfterLast('.') })
        backend.seed["main"]!!.asJsonObject["user"].asJsonObject.addProperty("nickname", "新昵称")
        // pause then resume makes the user tab reload and show the edited seed nickname.
        ctls[0].pause().resume(); Harness.settle()
        assertEquals("新昵称", m.v<TextView>(R.id.user_name).text)

        // A publish extra on a new intent goes back to tab 0 and posts one CHANGE_TAN_HOME.
        ctls[0].newIntent(Intent().putExtra("publish", true))
        assertEquals(0, m.findViewById<TabHost>(R.id.tv_tab_host).currentTab)
        assertEquals(1, codes(EventCode.CHANGE_TAN_HOME).size)
        m.mDrawer!!.openDrawer(Gravity.END); Harness.idle()
        // Back with the drawer open only closes the drawer; the activity keeps running.
        m.onBackPressed(); Harness.idle()
        assertTrue(!m.mDrawer!!.isDrawerOpen(Gravity.END) && !m.isFinishing)
    }
}
