// Part of the backend stand-in (see Backend.kt), for the backend that cannot be had: the paths of
// the main window (app notice and spike banner, radar channels, radar entries and log, the user,
// the app version and its file), from seed/main.json.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun Backend.mainRoutes() {
    val main = { seed["main"]!!.asJsonObject }
    val groups = { main()["channels"].asJsonArray.map { it.asJsonObject } }
    // A channel as the user sees it: member-only ones (is_show false) are shown to members only.
    val channel = { info: JsonObject -> info.deepCopy().apply {
        if (userLevel > 0) { addProperty("is_show", true); addProperty("is_click", true) }
    } }
    val grouped = { keep: (JsonObject) -> Boolean -> groups().map { g ->
        g.deepCopy().apply { add("infos", JsonArray().apply { g["infos"].asJsonArray.map { it.asJsonObject }.filter(keep).forEach { add(channel(it)) } }) }
    }.filter { it["infos"].asJsonArray.size() > 0 } }
    val infos = { groups().flatMap { g -> g["infos"].asJsonArray.map { it.asJsonObject } } }

    route("GET", "/user/customize") { call ->
        (main()["customize"].asJsonObject[call.query["key"] ?: ""]?.asJsonArray ?: JsonArray()).map { mapOf("value" to it.toString()) }
    }
    route("GET", "/user/info") { main()["user"].asJsonObject.deepCopy().apply { addProperty("user_level", userLevel) } }
    route("GET", "/radar/monitor/log") { page(main()["monitor_log"].asJsonArray.toList(), it) }
    route("GET", "/radar/channel/book") { grouped { it["is_book"].asBoolean } }
    route("GET", "/radar/channel") { grouped { true } }
    route("PUT", "/radar/channel/book") { call ->
        val info = infos().find { it["radar_id"].asString == call.body?.get("radar_id")?.asString } ?: throw ApiError(1, "频道不存在")
        info.addProperty("is_book", call.body!!["is_book"].asBoolean)
        null
    }
    route("GET", "/radar/list") { call ->
        val ids = (call.query["radar_ids"] ?: "").split(",")
        val names = infos().filter { it["radar_id"].asString in ids && channel(it)["is_show"].asBoolean }
            .associate { it["radar_id"].asString to it["name"].asString }
        page(main()["radar"].asJsonArray.map { it.asJsonObject }.filter { it["radar_id"].asString in names }
            .sortedByDescending { it["edit_time"].asString }
            .map { it.deepCopy().apply { addProperty("channel_name", names[it["radar_id"].asString]) } }, call)
    }
    route("GET", "/app/version") { main()["version"] }
    route("GET", "/app/download") { call ->
        val version = main()["version"].asJsonObject["version"].asString
        if (call.query["version"] != version.replace(".", "")) throw ApiError(404, "版本不存在")
        "tanhuos $version".toByteArray()
    }
}
