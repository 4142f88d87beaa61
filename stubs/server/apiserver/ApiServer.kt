/*
 * Stand-in for the app's API server (home_api + api.php), for the tests and the start command. It
 * serves the gallery data file that it is given and the files beside it:
 * ?catlist, ?page=N (newest first), ?bylikes&page=N (most liked first), ?posts=CATEGORY&page=N,
 * in pages of 10, and ?like=ID, which counts the like and answers {"like": "success"}.
 */
package apiserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ApiServer(private val dataDir: File, port: Int) {

    class Entry(val id: Long, val name: String, val url: String, val category: String, var likes: Int)
    private class Gallery(val categories: List<String>, val images: List<Entry>)

    private val gson = Gson()
    private val gallery = gson.fromJson(File(dataDir, "gallery.json").readText(), Gallery::class.java)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every request's path and query, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun likes(id: Long) = gallery.images.first { it.id == id }.likes

    private fun handle(exchange: HttpExchange) {
        requests.add(exchange.requestURI.toString())
        try {
            val path = exchange.requestURI.path.removePrefix("/")
            val file = File(dataDir, path).canonicalFile
            when {
                path == "api.php" -> send(exchange, 200, "application/json",
                        gson.toJson(answer(query(exchange.requestURI.rawQuery))).toByteArray())
                file.isFile && file.path.startsWith(dataDir.canonicalPath) -> send(exchange, 200,
                        if (path.endsWith(".png")) "image/png" else "text/html", file.readBytes())
                else -> send(exchange, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split("&").filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun answer(query: Map<String, String>): Any {
        query["like"]?.let { id ->
            val image = gallery.images.firstOrNull { it.id == id.toLong() }
            synchronized(gallery) { image?.let { it.likes++ } }
            return mapOf("like" to if (image != null) "success" else "unknown image")
        }
        if ("catlist" in query) return gallery.categories
        val page = query["page"]?.toInt() ?: 1
        require(page >= 1) { "page must be 1 or more" }
        var images = gallery.images.sortedByDescending { it.id }
        query["posts"]?.let { category -> images = images.filter { it.category == category } }
        if ("bylikes" in query) images = images.sortedByDescending { it.likes }
        return images.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
