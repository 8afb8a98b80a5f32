// Stand-in for the Firestore REST API reads the app makes (FirebaseLookup, HostLocate, AddressLookup):
// GET /v1/projects/{project}/databases/(default)/documents/{collection}/{id}. Documents come from
// stubs/data/firestore.json ("collection/id" -> plain fields), served in Firestore's typed-value shape.
package com.zenvovan.fm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * [vars] fills placeholders in string values: "${NAME}" is replaced by vars["NAME"]; a string that is
 * exactly one placeholder takes the value's own type (e.g. an Int port becomes an integerValue).
 */
class FirestoreStub(data: File = File("stubs/data/firestore.json"), private val vars: Map<String, Any> = emptyMap()) {
    private val docs = ConcurrentHashMap<String, JSONObject>()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "http://localhost:$port"

    init {
        val root = JSONObject(data.readText())
        for (k in root.keys()) docs[k] = root.getJSONObject(k)
    }

    fun start(port: Int = 0): FirestoreStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0); server = null
    }

    /** Test hook: sets (or, with null, deletes) the plain fields of the document at "collection/id". */
    fun put(path: String, fields: JSONObject?) {
        if (fields == null) docs.remove(path) else docs[path] = fields
    }

    private fun handle(ex: HttpExchange) {
        try {
            val m = DOC.matchEntire(ex.requestURI.path)
            val fields = m?.let { docs[it.groupValues[2]] }
            // Any method other than GET gets a 404 here, whereas Firestore's REST API also accepts
            // writes such as PATCH and DELETE on this path, and only the (default) database is
            // matched.
            if (ex.requestMethod != "GET" || m == null || fields == null) {
                val e = JSONObject().put("code", 404).put("status", "NOT_FOUND")
                    .put("message", "No document to read: ${ex.requestURI.path}")
                return send(ex, 404, JSONObject().put("error", e))
            }
            val name = "projects/${m.groupValues[1]}/databases/(default)/documents/${m.groupValues[2]}"
            // The reply holds only name and fields; real Firestore documents also carry createTime
            // and updateTime. Query parameters such as a field mask are ignored here.
            send(ex, 200, JSONObject().put("name", name).put("fields", typedFields(fields)))
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("error", JSONObject().put("code", 500).put("message", e.toString()))) }
        } finally {
            ex.close()
        }
    }

    private fun typedFields(o: JSONObject): JSONObject =
        JSONObject().also { out -> for (k in o.keys()) out.put(k, typed(o.opt(k))) }

    /** Plain JSON value -> Firestore typed value. */
    private fun typed(v: Any?): JSONObject = when (v) {
        null, JSONObject.NULL -> JSONObject().put("nullValue", JSONObject.NULL)
        is Boolean -> JSONObject().put("booleanValue", v)
        is Double, is Float, is java.math.BigDecimal -> JSONObject().put("doubleValue", (v as Number).toDouble())
        is Number -> JSONObject().put("integerValue", v.toLong().toString())
        is JSONArray -> JSONObject().put("arrayValue",
            JSONObject().put("values", JSONArray((0 until v.length()).map { typed(v.opt(it)) })))
        is JSONObject -> JSONObject().put("mapValue", JSONObject().put("fields", typedFields(v)))
        is String -> {
            val whole = PLACEHOLDER.matchEntire(v)?.groupValues?.get(1)
            if (whole != null && vars.containsKey(whole)) typed(vars[whole])
            else JSONObject().put("stringValue", PLACEHOLDER.replace(v) { vars[it.groupValues[1]]?.toString() ?: it.value })
        }
        else -> JSONObject().put("stringValue", v.toString())
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private companion object {
        val DOC = Regex("/v1/projects/([^/]+)/databases/\\(default\\)/documents/(.+)")
        val PLACEHOLDER = Regex("\\\$\\{(\\w+)\\}")
    }
}
