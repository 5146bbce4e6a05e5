// Part of the backend stand-in (see Backend.kt), for the backend that cannot be had: the paths of
// the home area (release calendar, city sales, goods detail, city subscriptions), from seed/home.json.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

fun Backend.homeRoutes() {
    val home = { seed["home"]!!.asJsonObject }
    val subs = home()["subscribed"].asJsonArray.map { it.asString }.toMutableSet()
    // This month's dates in order, each as {"yyyy-MM-dd": [items]}.
    route("GET", "/calendar") {
        val month = SimpleDateFormat("yyyy-MM").format(Date())
        home()["calendar"].asJsonObject.entrySet().filter { it.key.startsWith(month) }.sortedBy { it.key }
            .map { JsonObject().apply { add(it.key, it.value) } }
    }
    // Products with their channels in the asked cities (area_ids, comma separated).
    route("GET", "/calendar/city") { call ->
        val ids = call.query["area_ids"].orEmpty().split(",")
        home()["city"].deepCopy().asJsonArray.map { it.asJsonObject }.filter { p ->
            val channels = p["channel_infos"].asJsonArray.filter { it.asJsonObject["area_id"].asString in ids }
            p.add("channel_infos", JsonArray().apply { channels.forEach { add(it) } })
            channels.isNotEmpty()
        }
    }
    // The first seeded object carrying the goods code (calendar, city sales, other areas' goods).
    route("GET", "/goods/detail") { call ->
        val code = call.query["goods_code"].orEmpty()
        fun find(e: JsonElement): JsonObject? = when {
            e.isJsonObject -> e.asJsonObject.takeIf { o -> o["goods_code"]?.let { it.isJsonPrimitive && it.asString == code } == true }
                ?: e.asJsonObject.entrySet().firstNotNullOfOrNull { find(it.value) }
            e.isJsonArray -> e.asJsonArray.firstNotNullOfOrNull { find(it) }
            else -> null
        }
        val o = (listOf(home()) + seed.values).takeIf { code.isNotEmpty() }?.firstNotNullOfOrNull { find(it) } ?: throw ApiError(1, "商品不存在")
        JsonObject().apply {
            add("goods_name", o["goods_name"] ?: o["name"])
            add("img_url", o["img_url"] ?: o["img_urls"].asJsonArray[0])
            addProperty("price", o["price"]?.takeIf { !it.isJsonNull }?.asString.orEmpty())
            addProperty("currency_unit", o["currency_unit"]?.asString ?: "CNY")
        }
    }
    // The city groups, each city marked is_sub when subscribed.
    route("GET", "/user/area") {
        home()["areas"].deepCopy().asJsonArray.onEach { group ->
            group.asJsonObject.entrySet().forEach { (_, cities) ->
                cities.asJsonArray.forEach { it.asJsonObject.addProperty("is_sub", it.asJsonObject["area_id"].asString in subs) }
            }
        }
    }
    // {area_id, is_sub}: subscribes or unsubscribes one city.
    route("PUT", "/user/area") { call ->
        val id = call.body?.get("area_id")?.asString ?: throw ApiError(1, "请选择城市")
        if (call.body!!["is_sub"].asBoolean) subs.add(id) else subs.remove(id)
        null
    }
}
