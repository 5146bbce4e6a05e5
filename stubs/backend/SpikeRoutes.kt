// Part of the backend stand-in (see Backend.kt), for the backend that cannot be had: the paths of
// the spike area. seed/spike.json holds product_types and one flat list of items (bp_type 0 draw /
// 1 sale); the lists are built from it against the current time.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat

fun Backend.spikeRoutes() {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    fun time(o: JsonObject, key: String) = format.parse(o[key].asString).time
    fun array(list: List<JsonObject>) = JsonArray().apply { list.forEach { add(it) } }
    // One group per sale time, its class_time as "yyyy-MM-dd HH:mm:ss".
    fun groups(items: List<JsonObject>) = items.groupBy { it["public_time"].asString }.map { (t, list) ->
        JsonObject().apply { addProperty("class_time", t.replace("T", " ")); add("items", array(list)) }
    }

    // Sale list: every sale time as a group, upcoming ones first, then the past ones, newest first.
    // Draw list: selling_dates = the draws open now, sell_datas = those not yet started; ended draws
    // are left out. product_types = the types of the items sent.
    route("GET", "/calendar/v2/bp_list") { call ->
        val spike = seed.getValue("spike").asJsonObject
        val now = System.currentTimeMillis()
        val type = call.int("bp_type", 1)
        val items = spike["items"].asJsonArray.map { it.asJsonObject }
            .filter { it["bp_type"].asInt == type }.sortedBy { time(it, "public_time") }
        val (past, future) = items.partition { time(it, "public_time") <= now }
        val selling = if (type == 0) past.filter { time(it, "expire_time") > now } else listOf()
        val sellDatas = if (type == 0) groups(future) else groups(future) + groups(past.reversed())
        val typeIds = (selling + future + (if (type == 0) listOf() else past)).map { it["product_type_id"].asInt }
        JsonObject().apply {
            add("sell_datas", array(sellDatas))
            add("selling_dates", array(selling))
            add("product_types", array(spike["product_types"].asJsonArray.map { it.asJsonObject }
                .filter { it["id"].asInt in typeIds }))
        }
    }

    // A visit to a product page (name, img_url, price, item_id, ...): kept in memory under "ecom_his".
    route("PUT", "/user/ecom_his") { call ->
        (seed.getOrPut("ecom_his") { JsonArray() } as JsonArray).add(call.body)
        null
    }
}
