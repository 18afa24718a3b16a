/*
 * Backend stand-in, not part of the app: a small working replacement of the REST backend at
 * BuildConfig.API_HOST, which cannot be had here. A JDK HttpServer on 127.0.0.1 that serves every
 * endpoint the app calls (data/remote/service) under /api/, and the outside nonprofit lookup that
 * RemoteDataSourceImp asks at c4p.nonprofit.host, computed from state kept in memory
 * (Store.kt) and seeded from stubs/server/seed.json. Codes a real backend would send by SMS or
 * e-mail are printed to stdout and kept in [StubServer.outbox].
 * Alone: mvn -B -q test-compile exec:java -Dc4p.stub.port=8089   (0 = a free port)
 * In tests: StubServer().start() listens on a free port; baseUrl is what c4p.api.host should hold,
 * hostUrl what c4p.nonprofit.host should.
 * This file: the server, the router and the request/response helpers.
 */
package net.fenvidor.c4p.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

typealias Obj = MutableMap<String, Any?>

val gson = GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()!!

class StubServer(port: Int = 0, seed: File = File("stubs/server/seed.json")) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val store = Store(parseObj(seed.readText()))
    private val router = Router().apply { accountRoutes(); fundraiserRoutes(); dealRoutes() }

    val port: Int get() = server.address.port
    val hostUrl: String get() = "http://127.0.0.1:$port/"
    val baseUrl: String get() = hostUrl + "api/"

    /** What a real backend would have sent by SMS or e-mail: to, text, code. */
    val outbox: List<Obj> get() = store.outbox

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StubServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(store) { router.dispatch(Ctx(ex, store)) }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, errorBody(500, "server.error", null))
        }
        val body = reply.bytes ?: gson.toJson(reply.json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
        println("stub-server: ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: Integer.getInteger("c4p.stub.port", 8089)).start()
            println("stub-server: listening on ${server.baseUrl} (Ctrl-C to stop)")
        }
    }
}

/** A response: JSON (json) or raw bytes (files). */
class Reply(val status: Int, val json: Any?, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

/** Returned by a handler that shapes the whole body (top-level fields besides data). */
class Whole(val body: Map<String, Any?>)

/** Thrown by a handler to answer an error; the body has the app's error shape. */
class Fail(val status: Int, val body: Obj) : RuntimeException(body.toString())

fun errorBody(status: Int, message: String, field: String?): Obj = linkedMapOf(
    "status" to "error", "code" to status, "message" to message, "error_code" to message,
    "error" to linkedMapOf(
        "messages" to listOf(message),
        "field_errors" to field?.let { mapOf(it to mapOf("messages" to listOf(message))) }
    )
)

fun fail(status: Int, message: String, field: String? = null) = Fail(status, errorBody(status, message, field))

@Suppress("UNCHECKED_CAST")
fun parseObj(text: String?): Obj =
    if (text.isNullOrBlank()) linkedMapOf() else gson.fromJson(text, LinkedHashMap::class.java) as Obj

typealias Handler = Ctx.() -> Any?

class Router {
    private val routes = mutableListOf<Triple<String, Regex, Handler>>()

    private fun on(method: String, path: String, h: Handler) {
        routes += Triple(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), h)
    }

    fun get(path: String, h: Handler) = on("GET", path, h)
    fun post(path: String, h: Handler) = on("POST", path, h)
    fun put(path: String, h: Handler) = on("PUT", path, h)
    fun patch(path: String, h: Handler) = on("PATCH", path, h)
    fun delete(path: String, h: Handler) = on("DELETE", path, h)

    fun dispatch(c: Ctx): Reply {
        for ((method, pattern, handler) in routes) {
            val match = pattern.matchEntire(c.path) ?: continue
            if (method != c.ex.requestMethod) continue
            c.params = match.groupValues.drop(1).map { decode(it) }
            return try {
                when (val r = c.handler()) {
                    is Reply -> r
                    is Whole -> Reply(200, linkedMapOf<String, Any?>("status" to "success", "code" to 200) + r.body)
                    else -> Reply(200, linkedMapOf("status" to "success", "code" to 200, "data" to r))
                }
            } catch (f: Fail) {
                Reply(f.status, f.body)
            }
        }
        return Reply(404, errorBody(404, "route.not_found", null))
    }
}

/** One request: path (without /api/), path params, query, JSON body, the caller. */
class Ctx(val ex: HttpExchange, val s: Store) {
    val path = ex.requestURI.rawPath.removePrefix("/api/").removePrefix("/")
    var params: List<String> = listOf()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }
    val bytes: ByteArray = ex.requestBody.readBytes()
    val body: Obj by lazy {
        if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("multipart/") == true) linkedMapOf()
        else try { parseObj(String(bytes, Charsets.UTF_8)) } catch (e: Exception) { throw fail(400, "request.body.invalid") }
    }
    val host = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
    private val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()

    /** The signed-in caller, or null for a guest. */
    val user: Obj? get() = s.tokens[bearer]?.takeIf { it.first == "access" }?.let { s.users[it.second] }
    fun me(): Obj = user ?: throw fail(401, "user.unauthorized")
    fun tokenOf(kind: String): Obj? = s.tokens[bearer]?.takeIf { it.first == kind }?.let { s.users[it.second] }

    fun p(i: Int) = params[i]
    fun q(name: String) = query[name]?.takeIf { it.isNotEmpty() }
    fun qd(name: String) = q(name)?.toDoubleOrNull()
    fun ids(name: String = "ids") = q(name)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: listOf()

    /** Body value under the first of [keys] present (the app's request classes name some keys differently). */
    fun b(vararg keys: String): Any? = keys.firstNotNullOfOrNull { body[it] }
    fun bs(vararg keys: String): String? = str(b(*keys))
    fun bd(vararg keys: String): Double? = b(*keys).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() }

    fun url(fileId: String) = "$host/files/$fileId"

    /** One page of [items]: by page and limit, or by offset when the query has one. */
    fun <T> page(items: List<T>, limit: Int = q("limit")?.toIntOrNull() ?: 10, view: (T) -> Any?): Obj {
        val offset = q("offset")?.toIntOrNull()
        val page = if (offset != null) offset / maxOf(limit, 1) + 1 else q("page")?.toIntOrNull() ?: 1
        val from = offset ?: ((page - 1) * limit)
        return linkedMapOf(
            "current_page" to page, "items" to items.drop(from).take(limit).map(view), "limit" to limit,
            "total" to items.size, "total_page" to (items.size + limit - 1) / maxOf(limit, 1)
        )
    }

    /** Sort orders from `orders` (JSON) or `order_by`/`order_type`, first key first. */
    fun orders(): List<Pair<String, Boolean>> =
        q("orders")?.let { parseObj(it).map { (k, v) -> k to (v.toString().lowercase() == "desc") } }
            ?: q("order_by")?.let { listOf(it to (q("order_type")?.lowercase() == "desc")) } ?: listOf()

    /** Parts of a multipart/form-data body: name, filename, content type, bytes. */
    fun multipart(): List<Obj> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
        if (boundary.isEmpty()) return listOf()
        val text = String(bytes, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { part ->
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            linkedMapOf(
                "name" to Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                "filename" to Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                "type" to Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1),
                "bytes" to content.toByteArray(Charsets.ISO_8859_1)
            )
        }
    }
}

/** Percent-decoding; a "+" stays a plus (the app's client sends it unencoded, e.g. in dates). */
fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

/** A body value as text: whole numbers without ".0". */
fun str(v: Any?): String? = when (v) {
    null -> null
    is Double -> if (v % 1 == 0.0) v.toLong().toString() else v.toString()
    else -> v.toString()
}

fun strs(v: Any?): List<String> = (v as? List<*>)?.mapNotNull { str(it) } ?: listOfNotNull(str(v)?.takeIf { it.isNotEmpty() })

fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: (v as? String)?.toDoubleOrNull() ?: 0.0

/** The public part of a stored object: keys starting with "_" are the server's own. */
fun pub(o: Map<String, Any?>): Obj = LinkedHashMap(o.filterKeys { !it.startsWith("_") })

/** Compares values of mixed kinds: numbers as numbers, dates and text as text, nulls last. */
fun <T> sorted(items: List<T>, orders: List<Pair<String, Boolean>>, value: (T, String) -> Any?): List<T> {
    if (orders.isEmpty()) return items
    return items.sortedWith { a, b ->
        for ((key, desc) in orders) {
            val x = value(a, key)
            val y = value(b, key)
            val c = when {
                x == null && y == null -> 0
                x == null -> 1
                y == null -> -1
                x is Number && y is Number -> x.toDouble().compareTo(y.toDouble()).let { if (desc) -it else it }
                else -> x.toString().lowercase().compareTo(y.toString().lowercase()).let { if (desc) -it else it }
            }
            if (c != 0) return@sortedWith c
        }
        0
    }
}

private val apiDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+0000'").withZone(ZoneOffset.UTC)

/** Dates as the app reads them: yyyy-MM-dd'T'HH:mm:ss+0000. */
fun fmt(t: Instant): String = apiDate.format(t)
fun now(): String = fmt(Instant.now())

/** Reads the app's dates: ISO with offset (+00:00, +0000 or Z), or a plain date. */
fun parseDate(s: String?): Instant? {
    if (s.isNullOrBlank()) return null
    val iso = s.trim().replace(" ", "T").replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
    return try { OffsetDateTime.parse(iso).toInstant() } catch (e: Exception) {
        try { LocalDate.parse(iso.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) } catch (e: Exception) {
            try { LocalDate.parse(iso, DateTimeFormatter.ofPattern("MM/dd/yyyy")).atStartOfDay().toInstant(ZoneOffset.UTC) } catch (e: Exception) { null }
        }
    }
}
