/*
 * Handles the app-notice answer by taking the data array, stopping when it is empty, parsing the
 * first entry's "value" string a second time as JSON, and showing its title and content in a
 * dialog whose only button just closes it.
 */
package com.example.tanhuos

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Answer of /user/customize?key=app_notice: shows the first notice ({"title","content"} as JSON
 * text in "value") in a dialog; nothing when there is none.
 */
class NoticeCallback(private val activity: Activity) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        val list = json["data"].asJsonArray
        if (list.size() == 0) return
        val notice = Gson().fromJson(list[0].asJsonObject["value"].asString, JsonObject::class.java)
        AlertDialog.Builder(activity)
            .setTitle(notice["title"].asString)
            .setMessage(notice["content"].asString)
            .setPositiveButton("知道了", null)
            .show()
    }
}
