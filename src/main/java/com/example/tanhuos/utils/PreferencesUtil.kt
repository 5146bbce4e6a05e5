/*
 * Wraps one named SharedPreferences file. saveValue chooses the typed put from the value's runtime
 * type and commits with apply, and each getter reads with a default. PreferencesUtil is the shared
 * instance for one file.
 */
package com.example.tanhuos.utils

import android.content.Context
import com.example.tanhuos.App

/** One SharedPreferences file. */
open class Preferences(private val file: String) {
    /**
     * A getter, so the file is looked up on every call rather than held.
     */
    private val sp get() = App.instance.getSharedPreferences(file, Context.MODE_PRIVATE)

    fun saveValue(key: String, value: Any) {
        val e = sp.edit()
        // Anything not matched, such as a Double or a list, is stored as its toString text and has
        // to be read back with getString.
        when (value) {
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            is Float -> e.putFloat(key, value)
            is Boolean -> e.putBoolean(key, value)
            else -> e.putString(key, value.toString())
        }
        // apply writes to disk asynchronously, but the new value can be read from memory at once.
        e.apply()
    }

    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default
    fun getInt(key: String, default: Int = 0) = sp.getInt(key, default)
    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)
    fun getFloat(key: String, default: Float = 0f) = sp.getFloat(key, default)
}

/** Settings and user data. */
object PreferencesUtil : Preferences("tanhuos")
