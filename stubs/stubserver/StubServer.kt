// Stand-in for the voice-service and app-config servers (h5.voice-service.example and
// h5.app-config.example), which can't be had here. It answers the four API paths that the app
// calls from one JSON data file, applying the query, and serves a folder's files under /files/ for
// the image and audio URLs in its data, where "{server}" stands for its own address. Any other
// path gets 404. It listens on this machine only.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(dataFile: File, private val filesDir: File? = null) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The data that answers come from, as the data file holds it. */
    @Volatile
    var data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    /** Every path and query asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val url: String
        get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add(uri.toString())
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = uri.path
        val body: ByteArray? = when {
            path.startsWith("/api/v2/app/client/app-detail/") ->
                rows("apps").firstOrNull { it["id"].asString == path.substringAfterLast("/") }?.let { json(it) }
            path == "/api/v4/app/info/list/voiceType" -> json(list("voiceTypes", query, listOf("state", "needPay")))
            path == "/api/v4/zhenpi/favor/voice-type" -> json(data["favorFolders"])
            path == "/api/v4/app/info/list/favor" -> json(list("favors", query, listOf("tab", "state", "typeId")))
            path.startsWith("/files/") && filesDir != null ->
                File(filesDir, path.removePrefix("/files/")).takeIf { it.isFile }?.readBytes()
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun rows(name: String): List<JsonObject> = data.getAsJsonArray(name).map { it.asJsonObject }

    /** The rows that match the query's filters, ordered by __order ("field desc|asc"), at most limit. */
    private fun list(name: String, query: Map<String, String>, filters: List<String>): JsonObject {
        var rows = rows(name).filter { row -> filters.all { query[it] == null || row[it]?.asString == query[it] } }
        query["__order"]?.split(" ")?.let { order ->
            rows = rows.sortedBy { it[order[0]].asDouble }
            if (order.getOrNull(1) != "asc") rows = rows.reversed()
        }
        val count = rows.size
        query["limit"]?.let { rows = rows.take(it.toInt()) }
        val result = JsonObject()
        result.addProperty("count", count)
        result.add("rows", JsonArray().apply { rows.forEach { add(it) } })
        return result
    }

    private fun json(element: JsonElement): ByteArray = Gson().toJson(element).replace("{server}", url).toByteArray()
}
