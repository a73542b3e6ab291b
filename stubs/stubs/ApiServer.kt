// Stand-in for the app's API server: GET serves the file at the path under dir, POST adds a file there.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

fun serve(port: Int, dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
        val file = File(dir, exchange.requestURI.path)
        var body = ByteArray(0)
        val status = when {
            exchange.requestMethod == "POST" -> 201.also {
                file.mkdirs()
                File(file, "${System.nanoTime()}").writeBytes(exchange.requestBody.readBytes())
            }
            file.isFile -> 200.also { body = file.readBytes() }
            else -> 404
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

fun main(args: Array<String>) {
    serve(args[0].toInt(), File(args[1]))
}
