/*
 * Sends JSON requests to a server to register a device by name, post location fixes and fetch a
 * version document. Every public call builds its URL from serverUrl and goes through request,
 * which sets JSON headers and the token header, writes any body, and parses the reply as a
 * JSONObject. A non-2xx status becomes an exception instead. The token returned by register is
 * what sendLocation sends.
 */
package com.taltenix.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// 与服务端的交互: 注册设备 / 上报位置 / 检查版本。
// 用 java.net.HttpURLConnection 实现。
object Api {

    /**
     * Applies only to connecting; the read timeout is set separately to 15 seconds.
     */
    private const val TIMEOUT_MS = 10_000

    /** 按设备名注册 -> (deviceId, token)。 */
    fun register(serverUrl: String, name: String): Pair<String, String> {
        val body = JSONObject().put("name", name).toString()
        val res = request("POST", "$serverUrl/api/devices/register", body, null)
        val device = res.getJSONObject("device")
        val id = device.getString("id")
        // optString yields an empty string when "token" is absent, so a reply without it falls
        // into the error below.
        val token = device.optString("token")
        if (token.isEmpty()) {
            // 没有拿到 token 时视为名称已被占用。
            throw RuntimeException("设备名已被占用, 请更换设备名")
        }
        return id to token
    }

    /** 上报一个位置。token 为设备令牌。 */
    fun sendLocation(
        serverUrl: String, token: String,
        lat: Double, lng: Double,
        alt: Double?, speed: Double?, battery: Double?, accuracy: Double?,
        ts: Long,
    ): Boolean {
        // Null optional values are left out entirely, so the server sees a missing key rather than
        // a JSON null.
        val body = JSONObject().apply {
            put("lat", lat); put("lng", lng)
            if (alt != null) put("alt", alt)
            if (speed != null) put("speed", speed)
            if (battery != null) put("battery", battery)
            if (accuracy != null) put("accuracy", accuracy)
            put("ts", ts)
        }.toString()
        val res = request("POST", "$serverUrl/api/location", body, token)
        // A reply lacking "ok", or with a non-boolean value, counts as false.
        return res.optBoolean("ok", false)
    }

    /** 底层 HTTP: method + url + 可选 JSON body + 可选 token。解析并返回 JSON。 */
    private fun request(method: String, urlStr: String, body: String?, token: String?): JSONObject {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("X-Device-Token", token)
                if (body != null) {
                    doOutput = true
                    // The body must be written before responseCode is read, because reading it
                    // sends the request.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, so text falls back to an empty string.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // For example, a 404 with a long HTML page gives "HTTP 404: " plus its first 200
                // characters.
                throw RuntimeException("HTTP $code: ${text.take(200)}")
            }
            // Throws JSONException when a 2xx body is empty or is not a JSON object.
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** 读取服务端的 version.json。 */
    fun checkVersion(serverUrl: String): JSONObject =
        request("GET", "$serverUrl/version.json", null, null)
}
