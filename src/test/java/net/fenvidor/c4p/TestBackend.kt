/*
 * Serves canned JSON from a local HTTP server and records every request, so that data-layer tests
 * can check both sides. Tests fill routes, point the app's host at baseUrl, and read calls
 * afterwards. await drives the main looper so that Rx results posted there arrive inside a
 * Robolectric test.
 */
package net.fenvidor.c4p

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.reactivex.Observable
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/**
 * A loopback HTTP server for the data-layer tests: answers "METHOD /path" from routes (404
 * otherwise) and records each request as "METHOD uri", with its Authorization header and body.
 */
class TestBackend : AutoCloseable {
    class Call(val line: String, val auth: String?, val body: String)

    val routes = HashMap<String, Pair<Int, String>>()
    val calls = mutableListOf<Call>()
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/") { ex ->
            synchronized(calls) {
                calls += Call("${ex.requestMethod} ${ex.requestURI}", ex.requestHeaders.getFirst("Authorization"),
                    ex.requestBody.readBytes().toString(Charsets.UTF_8))
            }
            // The route key uses only the path, so query strings never affect matching, although
            // calls records them.
            val (status, json) = routes["${ex.requestMethod} ${ex.requestURI.path}"] ?: (404 to """{"error":{"messages":["none"]}}""")
            val bytes = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells the server to send no body, which an empty route such as a 204
            // needs.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** Subscribes and runs the main looper until the first item or an error arrives. */
fun <T> Observable<T>.await(): Pair<T?, Throwable?> {
    var result: Pair<T?, Throwable?>? = null
    val disposable = subscribe({ result = it to null }, { result = null to it })
    val deadline = System.currentTimeMillis() + 10_000
    // Gives up after 10 seconds, then throws "no answer".
    while (result == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    disposable.dispose()
    return result ?: throw AssertionError("no answer")
}
