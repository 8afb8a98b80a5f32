package com.zenvovan.fm.listener

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Finds where a host currently is: reads the hostLive/{hostId} doc (the host's LAN and public
 * addresses) over the Firestore REST API and builds the candidate addresses to try.
 */
object HostLocate {

    const val INIT_URL = "https://init.station.example/__/firebase/init.json"
    const val INIT_URL_FALLBACK = "https://backup.station.example/__/firebase/init.json"

    fun liveUrl(projectId: String, apiKey: String, hostId: String, base: String = "https://firestore.googleapis.com"): String =
        // The doc is hostLive/{hostId}.
        "${base.trimEnd(*charArrayOf())}/v1/projects/$projectId/databases/(default)/documents/hostLive/" +
            "${URLEncoder.encode(hostId, "UTF-8")}" +
            if (apiKey.isNotBlank()) "?key=$apiKey" else ""

    /** Pure: parse the hostLive doc's addresses/port for candidate generation. */
    fun parseLive(body: String): HostLiveDoc {
        val f = JSONObject(body).optJSONObject("fields") ?: JSONObject()
        val addrs = f.optJSONObject("addresses")?.optJSONObject("arrayValue")
            ?.optJSONArray("values")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("stringValue")?.takeIf(String::isNotBlank) }
            } ?: emptyList()
        return HostLiveDoc(
            addrs,
            f.optJSONObject("publicAddress")?.optString("stringValue", "")?.takeIf { it.isNotBlank() },
            f.optJSONObject("port")?.optString("integerValue")?.toIntOrNull(),
        )
    }

    /**
     * Pure: sanitize a stored/typed server address or "ip:port" before it goes into a URL.
     * Blank → null; whitespace or a scheme other than http/https → null. A missing scheme becomes
     * http://, and the result must parse as a URL with a non-blank host.
     */
    fun sane(a: String): String? {
        val t = a.trim().trimEnd(*charArrayOf())
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        val withScheme = when {
            t.startsWith("http://") || t.startsWith("https://") -> t
            "://" in t -> return null
            else -> "http://$t"
        }
        return runCatching {
            URL(withScheme).takeIf { it.host.isNotBlank() }?.let { withScheme }
        }.getOrNull()
    }

    /** Pure: candidate addresses — stored original, public address, every LAN address, the
     *  passcode doc's cached addresses — sanitized, deduplicated, public ones first, at most 12. */
    fun candidates(stored: String?, doc: PasscodeDoc, live: HostLiveDoc?): List<String> {
        val raw = listOfNotNull(stored, live?.publicAddress) +
            (live?.addresses ?: emptyList()) +
            (doc.hostAddress ?: "").split(',')
        return InternetHost.preferPublic(raw.mapNotNull(::sane).distinct()).take(12)
    }

    /** The host's current hostLive doc via the Firestore REST API, or null on any failure. */
    fun fetchLive(projectId: String, apiKey: String, hostId: String, base: String = "https://firestore.googleapis.com"): HostLiveDoc? {
        if (hostId.isBlank()) return null
        return try {
            val conn = (URL(liveUrl(projectId, apiKey, hostId, base)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000
            }
            if (conn.responseCode != 200) { conn.disconnect(); null }
            else parseLive(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pure: the web API key from a /__/firebase/init.json body, or null if missing, blank or
     * unparsable.
     */
    fun parseApiKey(body: String): String? =
        runCatching { JSONObject(body).optString("apiKey", "").takeIf { it.isNotBlank() } }.getOrNull()

    /**
     * Fetch the API key from [url]; if that fails and [url] is the default, try the fallback
     * origin.
     */
    fun fetchApiKey(url: String = INIT_URL): String? =
        fetchApiKeyOnce(url) ?: if (url == INIT_URL) fetchApiKeyOnce(INIT_URL_FALLBACK) else null

    private fun fetchApiKeyOnce(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000
        }
        if (conn.responseCode != 200) { conn.disconnect(); null }
        else parseApiKey(conn.inputStream.bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        null
    }
}
