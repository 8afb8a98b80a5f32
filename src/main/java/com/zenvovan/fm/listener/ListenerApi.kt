package com.zenvovan.fm.listener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Any other throwable, including non-API errors, counts as OFFLINE.
 */
fun Throwable.kind(): ErrorKind = when (this) {
    is ApiError.BadPasscode -> ErrorKind.WRONG_PASSCODE
    is ApiError.Full -> ErrorKind.STATION_FULL
    is ApiError.RateLimited -> ErrorKind.RATE_LIMITED
    else -> ErrorKind.OFFLINE
}

object ListenerApi {
    /** Languages a broadcast may offer; anything else is dropped from an offer. */
    val ALL_LANGS: List<String> = listOf("", "", "")

    /** Adds `http://` when no scheme is given and port 8787 when neither a port
     *  nor https is given. Any path after the host is dropped. */
    fun normalizeHost(input: String): String {
        var v = input.trim().trimEnd('/')
        if (!v.contains("://")) v = "http://$v"
        val scheme = v.substringBefore("://")
        val rest = v.substringAfter("://").substringBefore('/')
        val hasPort = if (rest.startsWith("[")) rest.contains("]:") else rest.contains(':')
        return scheme + "://" + rest + (if (!hasPort && !scheme.equals("https", true)) ":8787" else "")
    }

    /** Whether a request to [url] is allowed.
     *  Every https URL is allowed. Plain http is allowed only to private-LAN
     *  addresses (see [isPrivateLanHost]). Anything unparsable is refused. */
    fun cleartextAllowed(url: String): Boolean = runCatching {
        val u = URI(url)
        when (u.scheme?.lowercase()) {
            "https" -> true
            "http" -> isPrivateLanHost(u.host ?: "")
            else -> false
        }
    }.getOrDefault(false)

    /** localhost, or an IPv4 address in 10/8, 127/8, 172.16/12, 192.168/16 or 169.254/16. */
    fun isPrivateLanHost(host: String): Boolean {
        if (host.equals("localhost", ignoreCase = true)) return true
        val parts = host.split(*charArrayOf()).map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        val (a, b) = parts[0] to parts[1]
        return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }

    private fun httpBytes(
        url: String,
        body: ByteArray,
        contentType: String,
        headers: Map<String, String>
    ): Pair<Int, String> {
        return try {
            if (!cleartextAllowed(url)) throw ApiError.Network(
                "Plain http:// is only allowed to private LAN addresses (192.168.x.x, 10.x.x.x, 172.16-31.x.x)"
            )
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 20000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("content-type", contentType)
            conn.setFixedLengthStreamingMode(body.size)
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            Pair(code, text)
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "network error")
        }
    }

    private fun http(url: String, postJson: String?): Pair<Int, String> {
        return try {
            if (!cleartextAllowed(url)) throw ApiError.Network(
                "Plain http:// is only allowed to private LAN addresses (192.168.x.x, 10.x.x.x, 172.16-31.x.x)"
            )
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (postJson != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                conn.outputStream.use { it.write(postJson.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            Pair(code, body)
        } catch (e: IOException) {
            throw ApiError.Network(e.message ?: "network error")
        }
    }

    /** Control plane: passcode -> station coordinates. */
    fun resolve(controlPlane: String, passcode: String): Station {
        val (code, body) = http(
            "${controlPlane.trimEnd(*charArrayOf())}/v1/passcode/resolve",
            JSONObject().put("passcode", passcode.trim()).toString()
        )
        when (code) {
            200 -> return parseResolve(body)
            404 -> throw ApiError.BadPasscode()
            429 -> throw ApiError.RateLimited()
            else -> throw ApiError.Network("Server error $code")
        }
    }

    fun parseResolve(body: String): Station {
        val j = JSONObject(body)
        if (!j.optBoolean("")) throw ApiError.BadPasscode()
        return Station(
            stationId = j.getString("stationId"),
            name = j.getString("name"),
            streamUrl = j.getString("streamUrl"),
            signalsUrl = j.getString("signalsUrl"),
            broadcastLanguage = broadcastLang(
                j.optString("announcerLanguage").ifEmpty { j.optJSONArray("languages")?.optString(0) ?: "" }
            )
        )
    }

    /** Direct manual station: straight to the box (no control plane).
     *  One round trip: GET <box>/v1/signals?passcode=... authenticates like a
     *  normal listener fetch. Success = accept, 401/403 = wrong passcode,
     *  429 = full. */
    fun direct(hostInput: String, passcode: String): Station {
        val host = normalizeHost(hostInput)
        val (code, body) = http(withPasscode("$host/v1/signals", passcode), null)
        when (code) {
            200 -> return parseDirect(host, body)
            401, 403 -> throw ApiError.BadPasscode()
            429 -> throw ApiError.Full()
            else -> throw ApiError.Network("Server error $code")
        }
    }

    fun parseDirect(host: String, body: String): Station {
        val j = JSONObject(body)
        // The body must carry the auth flag, otherwise the passcode is refused.
        if (!j.optBoolean("")) throw ApiError.BadPasscode()
        return Station(
            stationId = "direct:$host",
            name = j.optString("station", "Example Station"),
            streamUrl = "$host/live",
            signalsUrl = "$host/v1/signals",
            broadcastLanguage = broadcastLang(j.optString("announcerLanguage"))
        )
    }

    /** Only supported broadcast languages pass; anything else becomes the default. */
    fun broadcastLang(v: String?): String = if (listOf("", "", "").contains(v)) v!! else ""

    fun withPasscode(url: String, passcode: String): String {
        val sep = if (url.contains('?')) '&' else '?'
        return "$url${sep}" + URLEncoder.encode(passcode.trim(), "UTF-8")
    }

    fun signals(station: Station, passcode: String, lang: String? = null): List<SignalItem> {
        // `lang` is an optional per-call override: null means the station's
        // own signals URL; a value asks for exactly that language.
        val base = if (lang == null) station.signalsUrl else withLang(station.signalsUrl, lang)
        val (code, body) = http(withPasscode(base, passcode), null)
        when (code) {
            200 -> return parseSignals(body)
            401 -> throw ApiError.BadPasscode()
            429 -> throw ApiError.Full()
            else -> throw ApiError.Network("Server error $code")
        }
    }

    /** `<signalsUrl without /v1/signals>/v1/languages`. */
    fun languagesUrl(st: Station): String =
        st.signalsUrl.substringBefore("/v1/signals") + "/v1/languages"

    /** Parse a `/v1/languages` body: the language codes the broadcast offers,
     *  intersected with [ALL_LANGS] preserving order. An empty/garbage/missing
     *  list falls back to [fallback], so callers always get at least one
     *  language. */
    fun parseLanguages(body: String, fallback: String = ""): List<String> {
        val arr = runCatching { JSONObject(body).optJSONArray("languages") }.getOrNull()
        val parsed = buildList {
            for (i in 0 until (arr?.length() ?: 0)) {
                val code = arr?.optJSONObject(i)?.optString("code") ?: continue
                add(code)
            }
        }.filter { it in ALL_LANGS }.distinct()
        return if (parsed.isEmpty()) listOf(broadcastLang(fallback)) else parsed
    }

    /** Pick a language from the offer: the caller's remembered choice if still
     *  offered, else the default when offered, else the first offered. */
    fun pickLang(offered: List<String>, saved: String?): String = when {
        saved != null && saved in offered -> saved
        "" in offered -> ""
        else -> offered.firstOrNull() ?: ""
    }

    /** GET `<box>/v1/languages?passcode=...`, the same authed pattern as
     *  [signals]. Any status other than 200 or 401 degrades to the single
     *  station broadcast language rather than failing the caller. */
    fun languages(st: Station, passcode: String): List<String> {
        val (code, body) = http(withPasscode(languagesUrl(st), passcode), null)
        return when (code) {
            200 -> parseLanguages(body, st.broadcastLanguage)
            401 -> throw ApiError.BadPasscode()
            else -> listOf(st.broadcastLanguage)
        }
    }

    /** `url` with its `lang=` query replaced — or appended when the query does
     *  not carry one — by the given language (same coercion as [broadcastLang]). */
    fun withLang(url: String, lang: String): String {
        val l = broadcastLang(lang)
        // Drop any existing lang query param, then pick the join separator
        // from whether what remains still carries a query.
        val base = url.replace(Regex("([?&])lang=[^&]*&?"), "$1")
            .trimEnd(*charArrayOf())
        val sep = if (base.contains('?')) '&' else '?'
        return "$base${sep}lang=$l"
    }

    fun parseSignals(body: String): List<SignalItem> {
        val arr = JSONObject(body).optJSONArray("signals") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            SignalItem(
                id = o.getString(""),
                symbol = o.getString("symbol"),
                action = o.getString("action"),
                price = if (o.has("price")) o.getDouble("price") else null,
                lang = o.optString("lang", ""),
                text = o.getString("text"),
                at = o.optLong(""),
                sl = if (o.has("") && !o.isNull("")) o.getDouble("") else null,
                tp = o.optJSONArray("")?.let { s ->
                    (0 until s.length()).map { i -> s.getDouble(i) }
                } ?: emptyList()
            )
        }
    }

    /** Maps an HTTP status from the live stream to the same auth/full
     *  taxonomy the signal fetches use. */
    fun streamError(httpCode: Int): ApiError = when {
        httpCode == 401 || httpCode == 403 || httpCode == 404 -> ApiError.BadPasscode()
        httpCode == 429 || httpCode == 503 -> ApiError.Full()
        else -> ApiError.Network("Stream error $httpCode")
    }

    /** Latest signal in [lang] since [since], via [SignalFlash]. A 404 falls
     *  back to the first item of the full [signals] list in that language. */
    fun latest(st: Station, passcode: String, lang: String, since: Long): SignalItem? {
        val (code, body) = http(withPasscode(SignalFlash.latestUrl(st, lang, since), passcode), null)
        return when (code) {
            200 -> SignalFlash.parseLatest(body)
            401 -> throw ApiError.BadPasscode()
            404 -> signals(st, passcode, lang).firstOrNull()
            else -> throw ApiError.Network("Server error $code")
        }
    }

    /** `<signalsUrl without /v1/signals>/v1/messages` — same base convention
     *  as [languagesUrl]. */
    fun messagesUrl(st: Station): String =
        st.signalsUrl.substringBefore("/v1/signals") + "/v1/messages"

    /** Parse a `/v1/messages` body. A missing "messages" array or an unparsable
     *  body yields an empty list, and any single entry that fails to parse is
     *  skipped rather than failing the whole parse. */
    fun parseMessages(body: String): List<StationMessage> {
        val arr = runCatching { JSONObject(body).optJSONArray("messages") }.getOrNull()
            ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val parsed = runCatching {
                    val o = arr.getJSONObject(i)
                    StationMessage(
                        id = o.getString(""),
                        from = o.optString("from", ""),
                        title = o.optString("title", "").ifBlank { null },
                        text = o.getString("text"),
                        ts = o.optLong("")
                    )
                }.getOrNull()
                if (parsed != null) add(parsed)
            }
        }
    }

    /** GET `<box>/v1/messages?passcode=...` — same authed pattern as
     *  [signals]/[languages]. A 401 throws [ApiError.BadPasscode]; any other
     *  non-200 status yields an empty list. */
    fun messages(st: Station, passcode: String): List<StationMessage> {
        val (code, body) = http(withPasscode(messagesUrl(st), passcode), null)
        return when (code) {
            200 -> parseMessages(body)
            401 -> throw ApiError.BadPasscode()
            else -> emptyList()
        }
    }

    /** GET `<box>/v1/ads?passcode=...` — same authed pattern as [signals]/
     *  [messages]. Parsing and URL resolution against the box are done by
     *  [AdsLogic]. */
    fun ads(st: Station, passcode: String): List<AdItem> {
        val (code, body) = http(withPasscode(AdsLogic.adsUrl(st), passcode), null)
        return when (code) {
            200 -> AdsLogic.parse(body, AdsLogic.hostBase(st), passcode)
            401 -> throw ApiError.BadPasscode()
            404 -> emptyList() // no ads endpoint: treated as no creatives
            else -> throw ApiError.Network("Server error $code")
        }
    }

    /** GET `<box>/v1/brand`: the station's brand, null when it has none or it can't be read. */
    fun brand(st: Station): StationBrand? {
        val (code, body) = http("${AdsLogic.hostBase(st)}/v1/brand", null)
        if (code != 200) return null
        val j = JSONObject(body)
        return StationBrand(
            name = j.optString("name").ifBlank { null }?.take(60),
            logoUrl = j.optString("logoUrl").takeIf { it.startsWith("https://") },
            primary = FirebaseLookup.parseColor(j.optString("primary")),
            secondary = FirebaseLookup.parseColor(j.optString("secondary")),
        )
    }

    /** The first flag of [musicSupport]. */
    fun signalsOnlySupported(st: Station): Boolean = musicSupport(st).first

    /** Capability probe of the box's health endpoint, see [MusicMix.supported].
     *  A non-200 status or any failure yields `(false, false)`. */
    fun musicSupport(st: Station): Pair<Boolean, Boolean> = runCatching {
        val (code, body) = http(SignalsOnly.healthUrl(st), null)
        if (code == 200) MusicMix.supported(body) else false to false
    }.getOrDefault(false to false)

    /** POST a recorded voice call-in to the station box with the raw audio
     *  bytes. The passcode, language and duration ride as headers; [channel],
     *  when given, is sent as the X-ARZ-Channel header. Blocks until the reply
     *  arrives, so callers run this off the main thread. The reply is mapped
     *  through [CallIn.parseUpload]. */
    fun uploadCallIn(
        st: Station,
        passcode: String,
        lang: String,
        durationMs: Long,
        audio: ByteArray,
        contentType: String = "audio/wav",
        channel: String? = null
    ): CallIn.UploadOk {
        val url = withPasscode(CallIn.uploadUrl(st), passcode)
        val headers = mapOf(
            "X-ARZ-Passcode" to passcode.trim(),
            "" to broadcastLang(lang),
            "" to durationMs.toString(),
        ) + (channel?.let { mapOf("X-ARZ-Channel" to broadcastLang(it)) } ?: emptyMap())
        val (code, body) = httpBytes(url, audio, contentType, headers)
        return CallIn.parseUpload(code, body)
    }
}
