// Stand-in for the lecture and video file server: serves a folder's files over HTTP on loopback
// (GET and HEAD). It sends 64 KiB at a time with a short pause between, as a network would, so that
// a large download can still be suspended or cancelled while it runs.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StaticFileServer(private val folder: File, port: Int, private val pauseMillis: Long = 5) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { serve(it) }
        server.start()
    }

    private fun serve(exchange: HttpExchange) = exchange.use {
        val file = File(folder, exchange.requestURI.path)
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", file.length().toString())
            return exchange.sendResponseHeaders(200, -1)
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                exchange.responseBody.flush()
                Thread.sleep(pauseMillis)
            }
        }
    }

    override fun close() = server.stop(0)
}
