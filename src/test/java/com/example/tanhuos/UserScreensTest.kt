/*
 * Robolectric tests for the user tab's shield list, draw contact and recommended-goods screens,
 * run against a stub backend. The seed's "user" object holds the shield list and the contact, and
 * tests replace its properties to change later responses. Loads are asynchronous, so assertions go
 * through eq(), which polls Harness.waitFor first. Every rv() read advances the looper two
 * seconds, so reading rows or counts also lets pending work run. Paging goes through
 * SmartRefreshLayout pulls that wait until the indicator is back to None.
 */
package com.example.tanhuos

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.ui.home.GoodsDetailActivity
import com.example.tanhuos.ui.settings.ShieldListActivity
import com.example.tanhuos.ui.settings.ShieldSearchActivity
import com.example.tanhuos.ui.sms.SmsContactInfoActivity
import com.example.tanhuos.ui.social.GoodRecomActivity
import com.google.gson.JsonArray
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.time.Duration

/** The user tab's shield list, draw contact and recommended goods screens. */
@RunWith(RobolectricTestRunner::class)
class UserScreensTest {
    /**
     * Reassigned after a deliberate stop in the recommend test, so tearDown stops whichever
     * backend is current.
     */
    private lateinit var backend: Backend
    /**
     * The live seed object; properties replaced here shape the next response.
     */
    private val user get() = backend.seed["user"]!!.asJsonObject

    @Before fun setUp() { backend = Harness.backend() }
    @After fun tearDown() = backend.stop()

    /** Opens the screen behind a user-tab entry, as a user does. */
    private fun <A : Activity> open(entry: Int, cls: Class<A>): A {
        val m = Harness.start(MainActivity::class.java)
        m.findViewById<TabHost>(R.id.tv_tab_host).tabWidget.getChildAt(3).performClick()
        Harness.settle()
        m.findViewById<View>(entry).performClick()
        // Drains every started intent until the queue gives null. single() needs exactly one aimed
        // at cls, ignores the others and fails on none or two.
        val i = generateSequence { shadowOf(m).nextStartedActivity }.single { it.component!!.className == cls.name }
        return Harness.start(cls, i)
    }
    private fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Harness.settle() }
    /**
     * Ticks on every read, so each row or count lookup first lets queued work run.
     */
    private fun rv(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).also { tick() }
    /**
     * Only laid-out rows have a holder, so !! fails for a position that is not on screen.
     */
    private fun row(a: Activity, id: Int, i: Int) = rv(a, id).findViewHolderForAdapterPosition(i)!!.itemView
    private fun count(a: Activity, id: Int) = rv(a, id).adapter!!.itemCount
    /** Runs a load (more or refresh) as a pull would, and waits until its indicator has stopped. */
    private fun SmartRefreshLayout.pull(more: Boolean = true) = (if (more) autoLoadMore() else autoRefresh()).also { Harness.waitFor { tick(); state == RefreshState.None } }
    /**
     * Returns the Boolean of autoLoadMore: true when a load started, false once paging has ended.
     */
    private fun loadMore(a: Activity, id: Int) = a.findViewById<SmartRefreshLayout>(id).pull()
    /** Asserts what the screen shows once its calls have come back. */
    private fun <T> eq(expected: T, actual: () -> T) { Harness.waitFor { actual() == expected }; assertEquals(expected, actual()) }
    /**
     * Generic find helpers so callers name the view type at the call.
     */
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun <T : View> View.v(id: Int) = findViewById<T>(id)

    /**
     * 45 seeded items come in pages of 20, 20 and 5. The short page ends paging, so the next pull
     * does nothing. An empty shield list shows the no-data view and hides the search icon.
     */
    @Test fun shieldListPagesUntilShortPageThenEmptyState() {
        val a = open(R.id.user_shield, ShieldListActivity::class.java)
        eq(20) { count(a, R.id.shield_list_view) }
        assertTrue(loadMore(a, R.id.shield_container))
        eq(40) { count(a, R.id.shield_list_view) }
        loadMore(a, R.id.shield_container)
        eq(45) { count(a, R.id.shield_list_view) }
        assertFalse(loadMore(a, R.id.shield_container))
        assertEquals(View.VISIBLE, a.v<View>(R.id.shield_search_icon).visibility)
        // Empty seed list; a new screen loads it from the start.
        user.add("shield", JsonArray())
        val e = Harness.start(ShieldListActivity::class.java)
        eq(View.VISIBLE) { e.v<View>(R.id.shield_no_data).visibility }
        assertEquals(View.GONE, e.v<View>(R.id.shield_search_icon).visibility)
    }

    /**
     * Deleting a row removes it on the backend and from the list; deleting the last one shows the
     * no-data view and hides search.
     */
    @Test fun rowDeleteRemovesOnBackendAndLastOneShowsNoData() {
        val all = user["shield"].asJsonArray
        // Cuts the seed to its first two entries.
        user.add("shield", JsonArray().apply { add(all[0]); add(all[1]) })
        val a = Harness.start(ShieldListActivity::class.java)
        eq("AJ1 黑脚趾") { row(a, R.id.shield_list_view, 1).v<TextView>(R.id.shield_item_name).text.toString() }
        row(a, R.id.shield_list_view, 0).v<View>(R.id.shield_item_delete).performClick()
        Harness.settle()
        eq(1) { count(a, R.id.shield_list_view) }
        assertEquals(View.GONE, a.v<View>(R.id.shield_no_data).visibility)
        row(a, R.id.shield_list_view, 0).v<View>(R.id.shield_item_delete).performClick()
        Harness.settle()
        eq(0) { count(a, R.id.shield_list_view) }
        // The backend's list is empty too, not only the adapter.
        assertEquals(0, user["shield"].asJsonArray.size())
        eq(View.VISIBLE) { a.v<View>(R.id.shield_no_data).visibility }
        assertEquals(View.GONE, a.v<View>(R.id.shield_search_icon).visibility)
    }

    /**
     * Adding from search ends with RESULT_OK. The list then reloads from page one, even after
     * paging to 40, and passes RESULT_OK with result = true back to its own caller.
     */
    @Test fun searchAddReturnsOkAndListReloadsFromPageOne() {
        val a = Harness.start(ShieldListActivity::class.java)
        loadMore(a, R.id.shield_container)
        a.v<View>(R.id.shield_search_icon).performClick()
        // The search screen is started for a result; its request intent is reused when the result
        // is replayed.
        val req = shadowOf(a).nextStartedActivityForResult
        val s = Harness.start(ShieldSearchActivity::class.java, req.intent)
        s.v<EditText>(R.id.shield_search_input).setText("新百伦 327")
        s.v<View>(R.id.shield_search_add).performClick()
        assertTrue(Harness.waitFor { s.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        shadowOf(a).receiveResult(req.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        Harness.settle()
        // Back to one page of 20, with the new item first.
        eq(20) { count(a, R.id.shield_list_view) }
        eq("新百伦 327") { row(a, R.id.shield_list_view, 0).v<TextView>(R.id.shield_item_name).text.toString() }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("result", false))
    }

    /**
     * A delete the backend rejects is logged under SmsContactInfo and keeps the screen open. A
     * delete that succeeds finishes the screen and nulls the seed contact.
     */
    @Test fun contactShownDeleteFailureStaysSuccessFinishes() {
        val a = open(R.id.user_contact, SmsContactInfoActivity::class.java)
        eq("姓名：张三") { a.v<TextView>(R.id.sms_contact_name).text.toString() }
        val contact = user["draw_contact"].asJsonObject
        // Replaces the seeded contact with a copy whose id is 1; the next delete must then fail
        // with the logged message.
        user.add("draw_contact", contact.deepCopy().apply { addProperty("id", 1) })
        a.v<View>(R.id.sms_contact_delete).performClick()
        Harness.settle()
        assertTrue(Harness.waitFor { ShadowLog.getLogsForTag("SmsContactInfo").isNotEmpty() })
        assertFalse(a.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("SmsContactInfo").any { it.msg.contains("联系人不存在") })
        user.add("draw_contact", contact)
        // Restores the contact, then waits real time before the second click.
        Thread.sleep(650)
        a.v<View>(R.id.sms_contact_delete).performClick()
        assertTrue(Harness.waitFor { a.isFinishing })
        // On success the backend sets draw_contact to JSON null.
        assertTrue(user["draw_contact"].isJsonNull)
    }

    /**
     * The grid pages 10 at a time and a refresh drops back to page one. A row tap opens the goods
     * detail. A failed refresh shows a toast. After a failed load-more, the next one asks again
     * for the page that failed.
     */
    @Test fun recommendGridPagesRefreshesOpensDetailAndToastsFailure() {
        val a = open(R.id.user_recom, GoodRecomActivity::class.java)
        val srl = a.v<SmartRefreshLayout>(R.id.recom_refresh)
        eq(10) { count(a, R.id.recom_list) }
        // The first cell is more than 1.5 times as wide as the second, so it spans more than one
        // column.
        assertTrue(row(a, R.id.recom_list, 0).width > row(a, R.id.recom_list, 1).width * 3 / 2)
        loadMore(a, R.id.recom_refresh)
        loadMore(a, R.id.recom_refresh)
        // Two load-mores give 10 + 10 + 5 = 25 items.
        eq(25) { count(a, R.id.recom_list) }
        assertEquals(RefreshState.None, srl.state)
        // A refresh drops back to the first 10 items.
        srl.pull(more = false)
        eq(10) { count(a, R.id.recom_list) }
        assertEquals(RefreshState.None, srl.state)
        row(a, R.id.recom_list, 0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(GoodsDetailActivity::class.java.name, i.component!!.className)
        assertEquals("RC0001", i.getStringExtra("goods_code"))
        val toasts = ShadowToast.shownToastCount()
        // With the backend stopped, the refresh fails and a toast must follow.
        backend.stop()
        srl.autoRefresh()
        tick()
        assertTrue(Harness.waitFor { ShadowToast.shownToastCount() > toasts })
        // A load-more that fails, then one that works, asks for the page that failed.
        srl.pull()
        // A new backend is started and HttpHelps is pointed at its URL; it is stored in backend so
        // tearDown stops it.
        backend = Backend().start().also { HttpHelps.get().baseUrl = it.url }
        srl.pull()
        // 20 items means the retried second page was added to the first.
        eq(20) { count(a, R.id.recom_list) }
    }
}
