package com.garvelor.appv2

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the two web services WalletActivity calls: the image host and the push REST API.
 * An HTTP server on 127.0.0.1 that does both for real:
 * - POST /1/upload?key=K, form field `image` (base64): stores the decoded bytes and answers
 *   {"data":{"url":"<base>/i/<id>.jpg"},"success":true,"status":200}; GET of that URL serves them.
 * - POST /api/v1/notifications, JSON (app_id, include_subscription_ids, headings, contents) and
 *   header Authorization: records the push and answers {"id":"<uuid>"}.
 * Point the app at it with `app_controls/api_keys` fields imgbbUploadUrl = "<base>/1/upload"
 * and oneSignalApiUrl = "<base>/api/v1/notifications".
 */
class LocalApiServer(private val port: Int = 0) {

    data class Push(
        val appId: String,
        val subscriptionIds: List<String>,
        val heading: String,
        val content: String,
        val authorization: String?
    )

    private var server: HttpServer? = null
    private var baseUrl = ""
    private val pushList = Collections.synchronizedList(ArrayList<Push>())
    private val imageMap = ConcurrentHashMap<String, ByteArray>()

    /** Pushes received so far, oldest first. */
    val pushes: List<Push> get() = synchronized(pushList) { pushList.toList() }

    /** Stored images by the URL the upload answered with. */
    val images: Map<String, ByteArray> get() = HashMap(imageMap)

    /** Starts the server and returns its base URL, e.g. "http://127.0.0.1:41234". */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/1/upload") { exchange -> exchange.use { upload(it) } }
        httpServer.createContext("/i/") { exchange -> exchange.use { serveImage(it) } }
        httpServer.createContext("/api/v1/notifications") { exchange -> exchange.use { push(it) } }
        httpServer.start()
        server = httpServer
        baseUrl = "http://127.0.0.1:${httpServer.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun upload(exchange: HttpExchange) {
        val query = formFields(exchange.requestURI.rawQuery ?: "")
        val form = formFields(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val image = form["image"]
        if (exchange.requestMethod != "POST" || query["key"].isNullOrEmpty() || image.isNullOrEmpty()) {
            respond(exchange, 400, "application/json", """{"success":false,"status":400}""".toByteArray())
            return
        }
        val url = "$baseUrl/i/${UUID.randomUUID()}.jpg"
        imageMap[url] = Base64.getMimeDecoder().decode(image)
        val answer = JSONObject().put("data", JSONObject().put("url", url))
            .put("success", true).put("status", 200)
        respond(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    private fun serveImage(exchange: HttpExchange) {
        val bytes = imageMap["$baseUrl${exchange.requestURI.path}"]
        if (bytes == null) respond(exchange, 404, "text/plain", "Not found".toByteArray())
        else respond(exchange, 200, "image/jpeg", bytes)
    }

    private fun push(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            respond(exchange, 405, "application/json", """{"errors":["Method not allowed"]}""".toByteArray())
            return
        }
        val body = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val ids = body.optJSONArray("include_subscription_ids")
        pushList.add(
            Push(
                appId = body.optString("app_id"),
                subscriptionIds = List(ids?.length() ?: 0) { ids!!.getString(it) },
                heading = body.optJSONObject("headings")?.optString("en") ?: "",
                content = body.optJSONObject("contents")?.optString("en") ?: "",
                authorization = exchange.requestHeaders.getFirst("Authorization")
            )
        )
        respond(exchange, 200, "application/json", JSONObject().put("id", UUID.randomUUID().toString()).toString().toByteArray())
    }

    private fun formFields(text: String): Map<String, String> =
        text.split("&").filter { it.contains("=") }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun respond(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
