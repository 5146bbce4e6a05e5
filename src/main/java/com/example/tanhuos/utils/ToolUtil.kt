/*
 * Stateless helpers used across the screens: pixel conversion from display metrics, MD5 hashing,
 * local-time parsing and formatting, the upgrade check and the city lookup. The time helpers all
 * parse through stringToTime, after turning a space into 'T' so both separators are accepted.
 * checkUpgrade fetches, compareVersion decides, and UpgradeActivity receives the version JSON;
 * getAddress always answers via a main-thread post.
 */
package com.example.tanhuos.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.tanhuos.App
import com.example.tanhuos.UpgradeActivity
import com.example.tanhuos.api.HttpHelps
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Where the device is: the city its last known location lies in. */
class AddressInfo(val city: String)

object ToolUtil {
    /**
     * Read on each call from the application's resources, so the one-argument dip2px needs no
     * Context.
     */
    private val density get() = App.instance.resources.displayMetrics.density

    fun makeToast(context: Context, text: String): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)

    /**
     * Adding 0.5 before truncating rounds to nearest for positive values: 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5 px.
     */
    fun dip2px(dp: Float): Int = (dp * density + 0.5f).toInt()
    fun dip2px(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density + 0.5).toInt()
    fun px2dip(context: Context, px: Float): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()
    fun mScreenWidth(context: Context): Float = context.resources.displayMetrics.widthPixels.toFloat()
    fun mScreenHeight(context: Context): Float = context.resources.displayMetrics.heightPixels.toFloat()

    fun statusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then 0.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** MD5 of the text, lower-case hex. */
    fun stringToHash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** "yyyy-MM-ddTHH:mm:ss" (local time) to millis. */
    fun stringToTime(time: String): Long = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(time)!!.time

    fun stringToDateTime(time: String, pattern: String = "yyyy-MM-dd HH:mm:ss"): Calendar =
        Calendar.getInstance().apply { this.time = SimpleDateFormat(pattern, Locale.US).parse(time)!! }

    fun formatterTime(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(millis)

    /** 今天10:00, 明天10:00, or 12-18 10:00 for any other day. */
    fun timeToNow(time: String): String {
        val millis = stringToTime(time.replace(" ", "T"))
        val day = formatterTime(millis, "yyyy-MM-dd")
        val now = System.currentTimeMillis()
        return when (day) {
            formatterTime(now, "yyyy-MM-dd") -> "今天" + formatterTime(millis, "HH:mm")
            // Tomorrow is the calendar day of now plus 24 hours; the match is on formatted
            // yyyy-MM-dd strings, so only the day counts, not the hour.
            formatterTime(now + 24 * 3600 * 1000L, "yyyy-MM-dd") -> "明天" + formatterTime(millis, "HH:mm")
            else -> formatterTime(millis, "MM-dd HH:mm")
        }
    }

    /** The time left until the given time: 剩余1天2小时, 剩余2小时5分, 剩余5分钟; 已结束 once past. */
    fun timeToNowFuture(time: String): String {
        // Whole minutes left, truncated toward zero: 27 hours ahead is 1620 minutes, so d = 1 and
        // h = 180 / 60 = 3, giving 剩余1天3小时; 125 minutes gives 剩余2小时5分.
        val minutes = (stringToTime(time.replace(" ", "T")) - System.currentTimeMillis()) / 60000
        val d = minutes / 1440
        val h = minutes % 1440 / 60
        return when {
            // Checked first; a time less than one full minute ahead also truncates to 0 and shows
            // 已结束.
            minutes <= 0 -> "已结束"
            d > 0 -> "剩余${d}天${h}小时"
            h > 0 -> "剩余${h}小时${minutes % 60}分"
            else -> "剩余${minutes}分钟"
        }
    }

    /** Asks the backend for the newest version and offers it when newer than this app's versionName. */
    fun checkUpgrade(activity: AppCompatActivity) {
        // toast = false keeps a failed check silent, and setLifecycle drops the answer if the
        // activity is destroyed first; only the envelope's data object is read.
        HttpHelps.get().getJsonObject("/app/version", toast = false).success {
            val info = it["data"].asJsonObject
            // A null versionName becomes "", which compareVersion reads as a single 0 part, so any
            // version with a nonzero part counts as newer.
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
            if (compareVersion(info["version"].asString, current) > 0) {
                activity.startActivity(Intent(activity, UpgradeActivity::class.java).putExtra("info", info.toString()))
            }
        }.setLifecycle(activity)
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter list with 0 and reading
     * non-numeric parts as 0: 1.0.10 beats 1.0.9 where a string compare would not, and 1.0 equals
     * 1.0.0.
     */
    private fun compareVersion(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** The city of the last known location, on the main thread; null without permission or location. */
    fun getAddress(cb: (AddressInfo?) -> Unit) {
        val ctx = App.instance
        val main = Handler(Looper.getMainLooper())
        // Even without coarse permission the callback comes through a post, so callers never see
        // it run synchronously.
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            main.post { cb(null) }
            return
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (location == null) {
            main.post { cb(null) }
            return
        }
        // Geocoder may go to the network: off the main thread.
        Thread {
            val address = try {
                Geocoder(ctx, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            val city = address?.locality ?: address?.adminArea
            main.post { cb(city?.let { AddressInfo(it) }) }
        }.start()
    }
}
