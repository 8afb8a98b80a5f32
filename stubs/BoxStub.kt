// Stand-in for the station "box" (the PC program's HTTP API, live audio stream and UDP LAN probe), written
// from the app's callers (ListenerApi, SignalFlash, AdsLogic, MusicMix, CallIn, ChatApi/ChatLogic, Discovery).
// Stations come from stubs/data/box.json; signals, messages, the chat room and uploads live in memory.
package com.zenvovan.fm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class BoxStub(data: File = File("stubs/data/box.json")) {
    /** One GET /live: its decoded query items (null when absent). */
    data class LiveRequest(val lang: String?, val passcode: String?, val music: String?)

    /** One accepted call-in. [headers] ignore case; the app's blank-named header is kept under "". */
    class Upload(val id: String, val passcode: String, val bytes: ByteArray, val headers: Map<String, String>, val durationMs: Long?)

    private class Sig(val ts: Long, val symbol: String, val action: String, val price: Double?, val lang: String, val text: String) {
        fun json(): JSONObject = JSONObject().put("", ts).put("symbol", symbol).put("action", action)
            .put("lang", lang).put("text", text).also { if (price != null) it.put("price", price) }
    }

    private class Note(val ts: Long, val from: String, val title: String, val text: String) {
        fun json(): JSONObject = JSONObject().put("", ts).put("from", from).put("title", title).put("text", text)
    }

    private class ChatM(val seq: Long, val from: String, val name: String, val role: String, val text: String,
                        val private: Boolean, val to: String, val ts: Long = System.currentTimeMillis()) {
        fun json(): JSONObject = JSONObject().put("id", "m$seq").put("seq", seq).put("ts", ts).put("from", from)
            .put("name", name).put("role", role).put("text", text).put("private", private).put("to", to)
    }

    private class Station(o: JSONObject) {
        val passcode: String = o.getString("passcode")
        val name: String = o.getString("name")
        val lang: String = o.optString("announcerLanguage")
        val languages = strings(o.optJSONArray("languages"))
        val full = o.optBoolean("full")
        var chatOn = o.optBoolean("chat")
        val health: JSONObject = o.optJSONObject("health") ?: JSONObject()
        val brand: JSONObject? = o.optJSONObject("brand")
        val ads = strings(o.optJSONArray("ads"))
        val signals = mutableListOf<Sig>()      // newest first
        val notes = mutableListOf<Note>()       // newest first
        val chat = mutableListOf<ChatM>()       // rising seq
        val muted = HashMap<String, Long>()     // listener id -> until (0 = until lifted)
        val removed = HashSet<String>()
        val lastText = HashMap<String, String>()
        val seen = HashMap<String, Long>()
    }

    private val stations: List<Station>
    private val live = CopyOnWriteArrayList<LiveRequest>()
    private val up = CopyOnWriteArrayList<Upload>()
    private var front: ServerSocket? = null
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var udp: DatagramSocket? = null

    /** Every /live request so far, in order. */
    val liveRequests: List<LiveRequest> get() = live.toList()
    /** Every accepted call-in upload so far, in order. */
    val uploads: List<Upload> get() = up.toList()
    val port: Int get() = front?.localPort ?: error("not started")
    val url: String get() = "http://localhost:$port"

    init {
        val arr = JSONObject(data.readText()).getJSONArray("stations")
        val now = System.currentTimeMillis()
        stations = objects(arr).map { o ->
            Station(o).also { st ->
                for (s in objects(o.optJSONArray("signals"))) addSig(st, stamp(s, now), s.getString("symbol"), s.getString("action"),
                    if (s.has("price") && !s.isNull("price")) s.getDouble("price") else null, s.optString("lang", st.lang), s.getString("text"))
                for (m in objects(o.optJSONArray("messages")))
                    addNote(st, stamp(m, now), m.optString("from", st.name), m.optString("title"), m.getString("text"))
            }
        }
        require(stations.isNotEmpty()) { "no stations in $data" }
    }

    /** The JDK's HttpServer refuses a request carrying a header with a blank name, and the app sends one
     *  (ListenerApi.uploadCallIn); so a small front socket renames it to [BLANK] and passes each
     *  connection, one request each, to the HttpServer on an inner port. */
    fun start(port: Int = 0): BoxStub {
        val lo = InetAddress.getByName("localhost")
        val p = Executors.newCachedThreadPool { r -> Thread(r, "box-stub").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(lo, 0), 0).apply { createContext("/") { handle(it) }; executor = p; start() }
        val f = ServerSocket(port, 50, lo)
        server = s; pool = p; front = f
        thread(isDaemon = true, name = "box-stub-front") {
            while (!f.isClosed) runCatching { val c = f.accept(); p.execute { relay(c, lo, s.address.port) } }
        }
        udp = runCatching { DatagramSocket(8788) }.getOrNull()?.also { u -> thread(isDaemon = true, name = "box-stub-udp") { probeLoop(u) } }
        return this
    }

    fun stop() {
        udp?.close(); udp = null
        front?.close(); front = null
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    // ---- test hooks ----

    /** Adds a signal stamped now; returns its id (= its timestamp). */
    fun addSignal(passcode: String, symbol: String, action: String, price: Double?, text: String, lang: String? = null): Long =
        synchronized(this) { val st = st(passcode); addSig(st, System.currentTimeMillis(), symbol, action, price, lang ?: st.lang, text) }

    /** Adds a station message stamped now; returns its id (= its timestamp). */
    fun addMessage(passcode: String, from: String, title: String, text: String): Long =
        synchronized(this) { addNote(st(passcode), System.currentTimeMillis(), from, title, text) }

    /** The station writes in its room; [privateTo] = a listener's name for a private reply. Returns the seq. */
    fun postAsStation(passcode: String, text: String, privateTo: String? = null): Long = synchronized(this) {
        val st = st(passcode)
        addChat(st, "station", st.name, "host", text, privateTo != null, privateTo?.let { uid(it) } ?: "").seq
    }

    /** Mutes listener [name] until [untilMs] (0 = until unmuted; a past time unmutes). */
    fun mute(passcode: String, name: String, untilMs: Long = 0) = synchronized(this) { st(passcode).muted[uid(name)] = untilMs }

    fun remove(passcode: String, name: String) = synchronized(this) { st(passcode).removed += uid(name); Unit }

    fun setChat(passcode: String, on: Boolean) = synchronized(this) { st(passcode).chatOn = on }

    // ---- HTTP ----

    private class Req(ex: HttpExchange) {
        val params = HashMap<String, String>()
        var code: String? = null // the bare query item (no '='): the passcode
        init {
            for (item in (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }) {
                if ('=' in item) params[dec(item.substringBefore('='))] = dec(item.substringAfter('='))
                else if (code == null) code = dec(item)
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val q = Req(ex)
            val path = ex.requestURI.path
            when (path) {
                "/health" -> {
                    val h = (find(q.code) ?: stations.first()).health
                    json(ex, 200, JSONObject().put("speechOnly", h.optBoolean("speechOnly")).put("musicLevel", h.optBoolean("musicLevel")))
                }
                "/v1/brand" -> { // called without a passcode: the box's first station
                    val st = if (q.code == null) stations.first() else find(q.code) ?: return deny(ex)
                    val b = st.brand ?: return json(ex, 404, err("no brand"))
                    json(ex, 200, JSONObject().put("name", b.optString("name", st.name)).put("logoUrl", b.optString("logoUrl"))
                        .put("primary", b.optString("primary")).put("secondary", b.optString("secondary")))
                }
                "/live" -> {
                    live += LiveRequest(q.params["lang"], q.code, q.params["music"])
                    find(q.code) ?: return deny(ex)
                    stream(ex, q.params["music"]?.toIntOrNull() ?: 100)
                }
                "/v1/call-in" -> callIn(ex, q)
                "/v1/chat" -> chat(ex, find(q.code ?: ex.requestHeaders.getFirst("X-ARZ-Passcode")) ?: return deny(ex), q)
                else -> authed(ex, find(q.code) ?: return deny(ex), q, path)
            }
        } catch (e: Exception) {
            runCatching { json(ex, 500, err(e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun authed(ex: HttpExchange, st: Station, q: Req, path: String) {
        val lang = q.params["lang"].orEmpty()
        fun sigs() = synchronized(this) { st.signals.filter { lang.isEmpty() || it.lang == lang } }
        when {
            path == "/v1/signals" -> if (st.full) json(ex, 429, err("full")) else
                json(ex, 200, JSONObject().put("", true).put("station", st.name).put("announcerLanguage", st.lang)
                    .put("signals", JSONArray(sigs().map { it.json() })))
            path == "/v1/signals/latest" -> {
                val since = q.params["since"]?.toLongOrNull() ?: 0L
                json(ex, 200, JSONObject().put("signal", sigs().firstOrNull { it.ts > since }?.json() ?: JSONObject.NULL))
            }
            path == "/v1/languages" -> json(ex, 200, JSONObject().put("languages", JSONArray(st.languages.map { JSONObject().put("code", it) })))
            path == "/v1/messages" -> json(ex, 200, JSONObject().put("messages", JSONArray(synchronized(this) { st.notes.map { it.json() } })))
            path == "/v1/ads" -> json(ex, 200, JSONObject().put("ads", JSONArray(st.ads.map {
                JSONObject().put("id", it).put("url", "/v1/ads/file/" + URLEncoder.encode(it, "UTF-8")).put("kind", "audio")
            })))
            path.startsWith("/v1/ads/file/") && path.removePrefix("/v1/ads/file/") in st.ads -> {
                val n = RATE * 3 // a 3 s tone
                val pcm = ByteArray(n * 2).also { fillPcm(it, 0, n) { t -> 0.3 * sin(2 * PI * 660 * t) } }
                send(ex, 200, wavHeader(pcm.size) + pcm, "audio/wav")
            }
            else -> json(ex, 404, err("not found"))
        }
    }

    /** A 60 s WAV: a voice tone plus a "music" tone scaled by [music]/100 (music=0: voice only). */
    private fun stream(ex: HttpExchange, music: Int) {
        val total = RATE * 60
        val mix = music.coerceIn(0, 150) / 100.0
        ex.responseHeaders.set("Content-Type", "audio/wav")
        ex.responseHeaders.set("Connection", "close")
        ex.sendResponseHeaders(200, 44L + total * 2)
        runCatching { // a listener may hang up mid-stream
            ex.responseBody.use { out ->
                out.write(wavHeader(total * 2))
                val chunk = ByteArray(RATE)
                for (i in 0 until total step RATE / 2) {
                    val k = minOf(RATE / 2, total - i)
                    fillPcm(chunk, i, k) { t -> 0.35 * sin(2 * PI * 440 * t) + 0.25 * mix * sin(2 * PI * 196 * t) }
                    out.write(chunk, 0, k * 2)
                }
            }
        }
    }

    private fun callIn(ex: HttpExchange, q: Req) {
        val body = ex.requestBody.readBytes()
        val st = find(q.code ?: ex.requestHeaders.getFirst("X-ARZ-Passcode")) ?: return deny(ex)
        if (ex.requestMethod != "POST") return json(ex, 405, err("method"))
        if (body.size > MAX_UPLOAD) return json(ex, 413, err("too large"))
        val headers = sortedMapOf<String, String>(String.CASE_INSENSITIVE_ORDER)
        for ((k, v) in ex.requestHeaders) if (v.isNotEmpty()) headers[if (k.equals(BLANK, true)) "" else k] = v.first()
        val (id, position) = synchronized(this) {
            val id = "c${up.size + 1}"
            up += Upload(id, st.passcode, body, headers, headers[""]?.trim()?.toLongOrNull())
            id to up.count { it.passcode == st.passcode }
        }
        json(ex, 200, JSONObject().put("ok", true).put("id", id).put("position", position))
    }

    private fun chat(ex: HttpExchange, st: Station, q: Req): Unit = synchronized(this) {
        if (!st.chatOn) return json(ex, 404, err("chat off"))
        val now = System.currentTimeMillis()
        if (ex.requestMethod == "POST") {
            val j = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
            val name = if (j.isNull("name")) null else j.optString("name").trim().ifEmpty { null }
            val me = uid(name)
            val text = j.optString("text").trim()
            st.seen[me] = now
            when {
                me in st.removed -> json(ex, 403, err("removed"))
                mutedUntil(st, me, now) != null -> json(ex, 403, err("muted"))
                text.isEmpty() -> json(ex, 400, err("empty"))
                text.contains("http://", true) || text.contains("https://", true) -> json(ex, 400, err("link"))
                st.lastText[me] == text -> json(ex, 409, err("duplicate"))
                else -> {
                    st.lastText[me] = text
                    val priv = j.optBoolean("private")
                    json(ex, 200, JSONObject().put("message", addChat(st, me, name ?: "", "listener", text, priv, if (priv) "station" else "").json()))
                }
            }
        } else {
            val name = q.params["name"]?.trim()?.ifEmpty { null }
            val me = uid(name)
            if (me in st.removed) return json(ex, 403, err("removed"))
            st.seen[me] = now
            val since = q.params["since"]?.toLongOrNull() ?: 0L
            val until = mutedUntil(st, me, now)
            val msgs = st.chat.filter { it.seq > since && (!it.private || it.from == me || it.to == me) }
            json(ex, 200, JSONObject().put("room", st.name).put("rev", st.chat.lastOrNull()?.seq ?: 0L)
                .put("online", st.seen.values.count { now - it < 60_000 }).put("me", JSONObject().put("id", me).put("name", name ?: ""))
                .put("muted", until != null).put("mutedUntil", until ?: 0L).put("full", st.full)
                .put("messages", JSONArray(msgs.map { it.json() })))
        }
    }

    // ---- sockets ----

    /** One client connection -> one request to the inner HttpServer, blank header names renamed. */
    private fun relay(client: Socket, lo: InetAddress, innerPort: Int) = runCatching {
        client.use { c ->
            val inp = BufferedInputStream(c.getInputStream())
            val head = ByteArrayOutputStream()
            while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) { // header bytes are few
                head.write(inp.read().takeIf { it >= 0 } ?: return@use)
                if (head.size() > 65536) return@use
            }
            val lines = head.toString(Charsets.ISO_8859_1).trimEnd().split("\r\n")
                .filter { !it.startsWith("Connection:", true) }.map { if (it.startsWith(":")) BLANK + it else it }
            Socket(lo, innerPort).use { s ->
                s.getOutputStream().write((lines + "Connection: close" + "" + "").joinToString("\r\n").toByteArray(Charsets.ISO_8859_1))
                thread(isDaemon = true) { runCatching { inp.copyTo(s.getOutputStream()) } }
                s.getInputStream().copyTo(c.getOutputStream())
            }
        }
    }

    private fun probeLoop(sock: DatagramSocket) {
        val buf = ByteArray(512)
        while (!sock.isClosed) runCatching {
            val p = DatagramPacket(buf, buf.size)
            sock.receive(p)
            val reply = JSONObject().put("service", "").put("port", port).put("name", stations.first().name).toString().toByteArray()
            sock.send(DatagramPacket(reply, reply.size, p.socketAddress))
        }
    }

    // ---- state ----

    private fun find(code: String?): Station? = code?.let { c -> stations.firstOrNull { it.passcode == c } }
    private fun st(passcode: String): Station = find(passcode) ?: throw IllegalArgumentException("no station $passcode")
    private fun uid(name: String?) = if (name.isNullOrBlank()) "u:anon" else "u:${name.trim()}"

    // A signal's or message's timestamp is also its id: kept unique per station; lists stay newest first.
    private fun unique(ts: Long, taken: List<Long>): Long = generateSequence(ts) { it + 1 }.first { it !in taken }

    private fun addSig(st: Station, ts: Long, symbol: String, action: String, price: Double?, lang: String, text: String): Long =
        Sig(unique(ts, st.signals.map { it.ts }), symbol, action, price, lang, text)
            .also { st.signals += it; st.signals.sortByDescending { s -> s.ts } }.ts

    private fun addNote(st: Station, ts: Long, from: String, title: String, text: String): Long =
        Note(unique(ts, st.notes.map { it.ts }), from, title, text).also { st.notes += it; st.notes.sortByDescending { n -> n.ts } }.ts

    private fun addChat(st: Station, from: String, name: String, role: String, text: String, priv: Boolean, to: String) =
        ChatM((st.chat.lastOrNull()?.seq ?: 0L) + 1, from, name, role, text, priv, to).also { st.chat += it }

    private fun mutedUntil(st: Station, me: String, now: Long): Long? {
        val u = st.muted[me] ?: return null
        return if (u == 0L || u > now) u else null.also { st.muted.remove(me) }
    }

    private fun deny(ex: HttpExchange) = json(ex, 401, err("bad passcode"))

    private companion object {
        const val RATE = 16000
        const val MAX_UPLOAD = 1_200_000
        const val BLANK = "X-Blank-Header-Name"

        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
        fun err(e: String): JSONObject = JSONObject().put("error", e)
        fun stamp(o: JSONObject, now: Long): Long = if (o.has("ts")) o.getLong("ts") else now - o.optLong("minutesAgo") * 60_000L
        fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        fun objects(a: JSONArray?): List<JSONObject> = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

        fun json(ex: HttpExchange, code: Int, body: JSONObject) =
            send(ex, code, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

        fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
            ex.responseHeaders.set("Content-Type", type)
            ex.responseHeaders.set("Connection", "close")
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        }

        /** Fills [out] with [count] PCM16 LE samples of [f] (t in seconds, from sample [from]). */
        fun fillPcm(out: ByteArray, from: Int, count: Int, f: (Double) -> Double) {
            for (i in 0 until count) {
                val v = (f((from + i).toDouble() / RATE).coerceIn(-1.0, 1.0) * 32767).toInt()
                out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
            }
        }

        fun wavHeader(dataSize: Int): ByteArray = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize).array()
    }
}
