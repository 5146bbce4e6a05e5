/*
 * Builds and sends backend calls with one shared OkHttp client and reports each outcome through an
 * HttpRequest. send is the core: it joins base and path, adds query parameters and enqueues the
 * call. Then, on the OkHttp thread, it unwraps the envelope, runs convert, and hands the value or
 * an error text to the request, which moves it to the main thread. The other helpers only fix the
 * method and the convert step for common cases.
 */
package com.example.tanhuos.api

import com.example.tanhuos.App
import com.example.tanhuos.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The backend client. Every answer is the envelope {"code":0,"msg":"","data":...}; a non-zero code
 * or a failed call goes to the request's error callback (toasted unless toast is false).
 */
class HttpHelps private constructor() {
    /**
     * This is read from resources through App.instance, so the first get() must come after
     * App.onCreate; it is a var, so later calls use any changed value.
     */
    var baseUrl: String = App.instance.getString(R.string.base_url)
    val client = OkHttpClient()
    private val gson = Gson()

    /** success gets the whole envelope */
    fun getJsonObject(path: String, params: HashMap<String, String> = hashMapOf(), toast: Boolean = true) =
        send("GET", path, params, null, toast) { it }

    /** success gets "data" as JSON text */
    fun get_json(path: String, params: HashMap<String, String> = hashMapOf(), toast: Boolean = true) =
        send("GET", path, params, null, toast) { it["data"].toString() }

    fun delete(path: String, params: HashMap<String, String> = hashMapOf(), toast: Boolean = true) =
        send("DELETE", path, params, null, toast) { it }

    /** data goes as the JSON body */
    fun putJsonObject(path: String, data: Map<String, Any?>, toast: Boolean = true) =
        send("PUT", path, hashMapOf(), gson.toJson(data).toRequestBody("application/json".toMediaType()), toast) { it }

    /** Sends at once; convert turns the envelope into what success gets (off the main thread). */
    fun <T> send(method: String, path: String, params: Map<String, String>, body: RequestBody?, toast: Boolean, convert: (JsonObject) -> T): HttpRequest<T> {
        val request = HttpRequest<T>(toast)
        // trimEnd drops the base's trailing slashes before the path is added, so "base/" +
        // "/radar" gives "base/radar".
        val url = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder()
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        client.newCall(Request.Builder().url(url.build()).method(method, body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = request.fail(e.message ?: "网络错误")

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { it.body?.string() }
                // A missing body or text that is not JSON becomes null here instead of throwing,
                // and is then reported with the HTTP status code.
                val envelope = try { gson.fromJson(text, JsonObject::class.java) } catch (e: Exception) { null }
                if (envelope == null || !envelope.has("code")) return request.fail("服务器错误 ${response.code}")
                if (envelope["code"].asInt != 0) return request.fail(envelope["msg"].asString)
                // A convert step that throws, for example on a missing field, is reported through
                // the error path with the exception's message.
                val data = try { convert(envelope) } catch (e: Exception) { return request.fail(e.message ?: "数据错误") }
                request.ok(data)
            }
        })
        return request
    }

    companion object {
        /**
         * The client is created on first use and then shared by every caller.
         */
        private val instance by lazy { HttpHelps() }
        fun get() = instance
    }
}
