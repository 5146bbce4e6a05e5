/*
 * Gathers typed backend calls built on HttpHelps.send, each turning the response envelope into the
 * value its success callback receives; both keep the error toast on.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.RadarChannelListData
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.google.gson.JsonObject

object Api {
    /** The radar channels the user has booked, grouped. */
    fun getRadarChannelsBook(): HttpRequest<RadarChannelListData> =
        HttpHelps.get().send("GET", "/radar/channel/book", hashMapOf(), null, true) {
            Gson().fromJson(it["data"], RadarChannelListData::class.java)
        }

    /** The user; saves user_level (Float) and the user's other plain fields (nickname...) under their names. */
    fun getUserInfo(): HttpRequest<JsonObject> =
        HttpHelps.get().send("GET", "/user/info", hashMapOf(), null, true) {
            // Only primitive fields are saved, so nested objects, arrays and JSON nulls are
            // skipped; user_level is stored as a Float and every other field as text.
            it["data"].asJsonObject.entrySet().filter { e -> e.value.isJsonPrimitive }.forEach { (key, value) ->
                PreferencesUtil.saveValue(key, if (key == "user_level") value.asFloat else value.asString)
            }
            it
        }
}
