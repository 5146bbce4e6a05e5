/*
 * Checks the shared pieces against a fresh local Backend per test: up routes an echo path that
 * returns its q parameter and a path that throws ApiError, and down stops the server. Calls run on
 * the client's own threads, so each test waits through Harness.waitFor or Harness.settle, which
 * also idle the main looper so posted callbacks run.
 */
package com.example.tanhuos

import android.view.View
import android.view.ViewGroup
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.CityView
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.ToolUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.ApiError
import stubs.backend.Backend
import java.text.SimpleDateFormat
import java.util.Calendar

/** The rules every screen rests on: the backend client, clickWithTrigger, CityView, ToolUtil. */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private lateinit var backend: Backend

    @Before
    fun up() {
        backend = Harness.backend()
        // The handler's return value becomes the envelope's data, so the echo answers with the
        // decoded q.
        backend.route("GET", "/t/echo") { mapOf("q" to it.query["q"]) }
        backend.route("GET", "/t/bad") { throw ApiError(7, "坏了") }
    }

    @After
    fun down() = backend.stop()

    @Test
    fun envelopeGoesToSuccessErrorsToErrorAndToast() {
        var whole: JsonObject? = null
        var data: String? = null
        // The query value holds a space, & and =, so a match after the round trip shows it was
        // encoded and decoded intact; getJsonObject hands over the whole envelope, get_json only
        // the data as a string.
        HttpHelps.get().getJsonObject("/t/echo", hashMapOf("q" to "a b&c=d")).success { whole = it }
        HttpHelps.get().get_json("/t/echo", hashMapOf("q" to "x")).success { data = it }
        assertTrue(Harness.waitFor { whole != null && data != null })
        assertEquals("a b&c=d", whole!!["data"].asJsonObject["q"].asString)
        assertEquals("x", JsonParser.parseString(data).asJsonObject["q"].asString)

        val errors = ArrayList<String>()
        // A failed call reaches error only, never success, as the single "坏了" entry confirms.
        HttpHelps.get().getJsonObject("/t/bad").success { errors += "success" }.error { errors += it }
        assertTrue(Harness.waitFor { errors.size == 1 })
        assertEquals("坏了", errors[0])
        assertEquals("坏了", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // This baseUrl holds for the rest of the test; the next Harness.backend call sets it
        // again.
        HttpHelps.get().baseUrl = "http://127.0.0.1:1" // nothing listens: the call fails
        HttpHelps.get().delete("/t/echo", toast = false).error { errors += it }
        assertTrue(Harness.waitFor { errors.size == 2 })
        assertTrue(errors[1].isNotEmpty())
        // toast = false leaves a failed call with no toast, while error still gets a non-empty
        // message.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun destroyedOwnerGetsNoCallback() {
        val dead = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val live = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val ran = ArrayList<String>()
        HttpHelps.get().getJsonObject("/t/echo").success { ran += "dead" }.setLifecycle(dead.get())
        HttpHelps.get().getJsonObject("/t/bad").error { ran += "dead error" }.setLifecycle(dead.get())
        HttpHelps.get().getJsonObject("/t/echo").success { ran += "live" }.setLifecycle(live)
        // Destroyed before settle idles the looper, so the answers meant for dead arrive after
        // their owner is gone; neither its success nor its error runs, and no toast appears.
        dead.destroy()
        Harness.settle()
        assertEquals(listOf("live"), ran)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun checkUpgradeOffersOnlyANewerVersion() {
        var version = "1.0.0"
        backend.route("GET", "/app/version") { mapOf("version" to version, "title" to "t", "content" to "c") }
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Only 1.0.10 starts UpgradeActivity; 1.0.0 isn't newer than the installed versionName,
        // and the last part compares as a number.
        ToolUtil.checkUpgrade(activity)
        Harness.settle()
        assertNull(shadowOf(activity).nextStartedActivity)
        version = "1.0.10"
        ToolUtil.checkUpgrade(activity)
        Harness.settle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, started.component!!.className)
        assertEquals("1.0.10", JsonParser.parseString(started.getStringExtra("info")).asJsonObject["version"].asString)
    }

    @Test
    fun clickWithTriggerDropsRepeatsInsideItsInterval() {
        val view = View(App.instance)
        var clicks = 0
        view.clickWithTrigger(200) { clicks++ }
        view.performClick()
        view.performClick()
        assertEquals(1, clicks)
        // Waits out the 200 ms interval in real time before the third click counts.
        Thread.sleep(250)
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun cityViewFlipsACityOnlyWhenItsCallbackAllows() {
        val list = JsonParser.parseString("""[{"name":"热门","group":true},
            {"area_id":"1","name":"上海","focus":false},{"area_id":"2","name":"北京","focus":true}]""").asJsonArray
        val city = CityView(App.instance)
        var allow = false
        val asked = ArrayList<String>()
        // The callback gets the whole array and the tapped city, and its Boolean decides whether
        // the tap takes effect.
        city.setOnChangeEvent { data, target -> assertSame(list, data); asked += target["name"].asString; allow }
        city.loadView(list)
        // Child 1 of the first child is the row whose cells 0 and 1 are 上海 and 北京.
        val row = (city.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        row.getChildAt(0).performClick()
        assertFalse(list[1].asJsonObject["focus"].asBoolean)
        assertFalse(row.getChildAt(0).isSelected)
        allow = true
        // 北京 starts focused, so an allowed tap turns its focus off and leaves it unselected.
        row.getChildAt(1).performClick()
        assertFalse(list[2].asJsonObject["focus"].asBoolean)
        assertFalse(row.getChildAt(1).isSelected)
        assertEquals(listOf("上海", "北京"), asked)
    }

    @Test
    fun toolUtilTimesAndHash() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", ToolUtil.stringToHash("hello"))
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Milliseconds are zeroed because the pattern drops them, so the round trip through
        // stringToTime matches exactly.
        val at10 = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(at10.timeInMillis, ToolUtil.stringToTime(iso.format(at10.time)))
        assertEquals("今天10:05", ToolUtil.timeToNow(iso.format(at10.time)))
        at10.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals("明天10:05", ToolUtil.timeToNow(iso.format(at10.time).replace("T", " ")))
        at10.add(Calendar.DAY_OF_MONTH, 2)
        assertEquals(SimpleDateFormat("MM-dd").format(at10.time) + " 10:05", ToolUtil.timeToNow(iso.format(at10.time)))

        // 30 s of slack keeps the truncating minute count from losing one as time passes before
        // each call: 7 min 30 s ahead still reads 7 minutes.
        val now = System.currentTimeMillis() + 30_000
        fun left(min: Long) = ToolUtil.timeToNowFuture(iso.format(now + min * 60_000))
        assertEquals("剩余1天3小时", left(27 * 60L))
        assertEquals("剩余2小时5分", left(125))
        assertEquals("剩余7分钟", left(7))
        assertEquals("已结束", left(-2))
    }
}
