// Part of the backend stand-in (see Backend.kt), for the backend that cannot be had: the paths of
// the user area (shielded keywords, the draw contact, recommended goods), from seed/user.json.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

/**
 * Serves seed["user"]: paged shield keywords, new ones put first with the highest id plus one,
 * deleted by id; the draw contact, read or cleared; paged recommendations.
 */
fun Backend.userRoutes() {
    val user = { seed["user"]!!.asJsonObject }
    val shield = { user()["shield"].asJsonArray }
    route("GET", "/radar/shield") { mapOf("result" to page(shield().toList(), it)) }
    route("PUT", "/radar/shield") { call ->
        val keyword = call.body?.get("keyword")?.asString.orEmpty().trim()
        if (keyword.isEmpty()) throw ApiError(1, "请输入关键词")
        val id = (shield().maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1
        JsonObject().apply { addProperty("id", id); addProperty("keyword", keyword) }.also {
            user().add("shield", JsonArray().apply { add(it); addAll(shield()) })
        }
    }
    route("DELETE", "/radar/shield") { call ->
        if (!shield().removeAll { it.asJsonObject["id"].asString == call.query["id"] }) throw ApiError(1, "屏蔽词不存在")
        null
    }
    route("GET", "/user/drawContact") { user()["draw_contact"] }
    route("DELETE", "/user/drawContact") { call ->
        val contact = user()["draw_contact"]
        if (!contact.isJsonObject || contact.asJsonObject["id"].asString != call.query["id"]) throw ApiError(1, "联系人不存在")
        user().add("draw_contact", JsonNull.INSTANCE)
        null
    }
    route("GET", "/dynamics/recommend_product") { page(user()["recommend_product"].asJsonArray.toList(), it) }
}
