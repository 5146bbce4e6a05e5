// Stand-in for the app's backend, which cannot be had: a small HTTP server on this machine's
// loopback that answers every path the app calls. Its data is seeded from the JSON files of
// stubs/backend/seed (or of the folder that the backend.seed setting names), kept in memory and
// changed by the calls; each area's paths are in its own *Routes.kt file beside this one.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors

/** Thrown by a route: answered as {"code": code, "msg": message}. */
class ApiError(val code: Int, message: String) : Exception(message)

/** One request as a route sees it. */
class Call(val method: String, val path: String, val query: Map<String, String>, val body: JsonObject?, val backend: Backend) {
    fun int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
}

/** The page that page_num (from 1) and page_size ask for. */
fun <T> page(list: List<T>, call: Call): List<T> {
    val size = call.int("page_size", 10)
    return list.drop((call.int("page_num", 1) - 1) * size).take(size)
}

class Backend(seedDir: File = File(System.getProperty("backend.seed", "stubs/backend/seed"))) {
    /** Each seed/<name>.json under <name>, its time macros resolved. */
    val seed = HashMap<String, JsonElement>()
    /** Membership is never granted here: only a test sets this. */
    @Volatile var userLevel = 0f
    private val routes = HashMap<String, (Call) -> Any?>()
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    val url get() = "http://127.0.0.1:${server!!.address.port}"

    init {
        seedDir.listFiles { f -> f.name.endsWith(".json") }?.forEach {
            seed[it.nameWithoutExtension] = resolve(JsonParser.parseString(it.readText()))
        }
        mainRoutes(); spikeRoutes(); homeRoutes(); todayRoutes(); userRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes["$method $path"] = handler
    }

    fun start(port: Int = 0): Backend {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) null else JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
            val answer = try {
                val handler = routes["${ex.requestMethod} ${ex.requestURI.path}"] ?: throw ApiError(404, "no such path")
                synchronized(this) { handler(Call(ex.requestMethod, ex.requestURI.path, query, body, this)) }
                    .let { if (it is ByteArray) it else envelope(0, "", it) }
            } catch (e: ApiError) {
                // 404 (no such path or file) is answered as HTTP 404, every other error in the envelope.
                if (e.code == 404) return ex.sendResponseHeaders(404, -1)
                envelope(e.code, e.message ?: "", null)
            }
            val bytes = if (answer is ByteArray) answer else answer.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (answer is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, msg: String, data: Any?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", gson.toJsonTree(data))
    }.let { gson.toJson(it) }

    /** "@now+90m", "@today+1d+10h|yyyy-MM-dd": a time relative to now (today = local midnight). */
    private fun resolve(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(macro(k), resolve(v)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(resolve(it)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> JsonPrimitive(macro(e.asString))
        else -> e
    }

    private fun macro(s: String): String {
        val m = MACRO.matchEntire(s) ?: return s
        val c = Calendar.getInstance()
        if (m.groupValues[1] == "today") {
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
        }
        Regex("([+-]\\d+)([smhd])").findAll(m.groupValues[2]).forEach {
            val unit = mapOf("s" to Calendar.SECOND, "m" to Calendar.MINUTE, "h" to Calendar.HOUR_OF_DAY, "d" to Calendar.DAY_OF_MONTH)
            c.add(unit.getValue(it.groupValues[2]), it.groupValues[1].toInt())
        }
        return SimpleDateFormat(m.groupValues[3].ifEmpty { "yyyy-MM-dd'T'HH:mm:ss" }).format(Date(c.timeInMillis))
    }

    companion object {
        private val MACRO = Regex("@(now|today)((?:[+-]\\d+[smhd])*)(?:\\|(.+))?")
    }
}
