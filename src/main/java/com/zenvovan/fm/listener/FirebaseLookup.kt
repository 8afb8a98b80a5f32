package com.zenvovan.fm.listener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONException
import org.json.JSONObject

/**
 * Plain Firestore REST reads (`org.json` + `HttpURLConnection`, no SDK):
 *
 *  • the **public host record** (`/hostPublic/{shortId}`) for a code that
 *    carries a 14-char Crockford short ID ([publicUrl], [interpretPublic]);
 *  • the `/passcodes/{sha256(CODE)}` doc for every other code ([docUrl], [interpret]).
 *
 * [lookup] picks the path from the shape of the typed code.
 */
object FirebaseLookup {
    const val MODE_NODE = "node"
    const val MODE_FIREBASE = "firebase"

    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** SHA-256 of the trimmed, uppercased passcode, the Firestore doc id for a passcode. */
    fun docId(passcode: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(passcode.trim().uppercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }

    // Pure — computed, not fetched.
    fun docUrl(projectId: String, apiKey: String, passcode: String, base: String = "https://firestore.googleapis.com"): String =
        base.trimEnd(*charArrayOf()) + "/v1/projects/$projectId/databases/(default)/documents/" +
            "passcodes/${docId(passcode)}" + if (apiKey.isBlank()) "" else "?key=$apiKey"

    // A brand colour is ARGB hex. Accept 6-digit `RRGGBB` (alpha forced opaque)
    // and 8-digit `AARRGGBB`; anything else is null.
    fun parseColor(v: String?): Long? {
        val h = v?.trim()?.removePrefix("#") ?: return null
        if (!h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return when (h.length) {
            6 -> h.toLong(16) or 0xFF000000L // RRGGBB → opaque
            8 -> h.toLong(16)                // AARRGGBB
            else -> null
        }
    }

    /** Pure. Throws on a malformed body. */
    @Throws(JSONException::class)
    fun parse(body: String): PasscodeDoc {
        val f = JSONObject(body).optJSONObject("fields") ?: JSONObject()
        fun str(o: JSONObject?, k: String) = o?.optJSONObject(k)?.optString("stringValue", "")?.ifEmpty { null }
        val enabled = f.optJSONObject("enabled")?.optBoolean("booleanValue", false) ?: false
        val colors = f.optJSONObject("colors")?.optJSONObject("mapValue")?.optJSONObject("fields")
        val langs: List<String> =
            f.optJSONObject("languages")?.optJSONObject("arrayValue")?.optJSONArray("values")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("stringValue") } }
                ?.filter { it in ListenerApi.ALL_LANGS }?.distinct()
                ?.ifEmpty { listOf("") }
                ?: listOf("")
        return PasscodeDoc(
            enabled = enabled,
            hostId = str(f, "hostId") ?: "",
            brand = StationBrand(
                name = str(f, "brandName")?.take(60),
                logoUrl = str(f, "logoUrl")?.takeIf { it.startsWith("https://") },
                primary = parseColor(str(colors, "primary")),
                secondary = parseColor(str(colors, "secondary") ?: str(colors, "accent")),
            ),
            languages = langs,
            hostAddress = str(f, "hostAddress"),
            hostHint = str(f, "hostHint"),
        )
    }

    sealed class Result {
        data class Found(val doc: PasscodeDoc, val live: HostLiveDoc? = null) : Result()
        object Disabled : Result() // doc exists but enabled == false
        object NotFound : Result() // 404 — no such code
        data class Unavailable(val why: String) : Result() // I/O failure, unreadable body or unexpected status
    }

    // Pure mapping from an HTTP code + body to a Result. 200 + enabled → Found;
    // 200 + !enabled → Disabled; an unparsable 200 body → Unavailable; 404 →
    // NotFound; any other status → Unavailable.
    fun interpret(code: Int, body: String): Result = when (code) {
        200 -> runCatching { parse(body) }.getOrNull()?.let {
            if (it.enabled) Result.Found(it) else Result.Disabled
        } ?: Result.Unavailable("")
        404 -> Result.NotFound
        else -> Result.Unavailable("HTTP $code")
    }

    // Pure routing decision: true unless the doc carries both a usable host hint
    // and a host address.
    fun lanFirst(doc: PasscodeDoc): Boolean =
        doc.hostHint.isNullOrBlank() || doc.hostHint.equals("", ignoreCase = true) ||
            doc.hostAddress.isNullOrBlank()

    // ── the public host record (/hostPublic/{shortId}) ────────────────────────

    // Uppercases, drops whitespace and dashes, and maps the look-alikes
    // I/L → 1 and O → 0.
    fun normalize(code: String): String =
        code.trim().uppercase().filter { !it.isWhitespace() && it != '-' }
            .map {
                when (it) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> it
                }
            }.joinToString("")

    // A normalized 14-char Crockford code carries its public short ID in the
    // first six chars; any other shape yields null.
    fun shortIdOf(code: String): String? {
        val n = normalize(code)
        return if (n.length == 14 && n.all { it in CROCKFORD }) n.substring(0, 6) else null
    }

    // Mirror of docUrl() for the public record. Pure.
    fun publicUrl(projectId: String, apiKey: String, shortId: String, base: String = "https://firestore.googleapis.com"): String =
        base.trimEnd(*charArrayOf()) + "/v1/projects/$projectId/databases/(default)/documents/" +
            "hostPublic/$shortId" + if (apiKey.isBlank()) "" else "?key=$apiKey"

    /**
     * Pure decode of a `/hostPublic/{shortId}` body. Projects the identity fields
     * into a [PasscodeDoc] (always `enabled=true`, `hostAddress` cleared) and pairs
     * it with the live record parsed by [HostLocate]. Throws on a malformed body.
     */
    @Throws(JSONException::class)
    fun parsePublic(body: String): Pair<PasscodeDoc, HostLiveDoc?> {
        val doc = parse(body).copy(enabled = true, hostAddress = null, hostHint = "")
        return doc to HostLocate.parseLive(body)
    }

    /**
     * [Result] mapping for the public record: 200 with a non-blank `hostId` →
     * [Result.Found] (with the live record); a blank `hostId` or unparsable body →
     * [Result.Unavailable]; 404 → [Result.NotFound]; any other status →
     * [Result.Unavailable].
     */
    fun interpretPublic(code: Int, body: String): Result = when (code) {
        200 -> runCatching { parsePublic(body) }.getOrNull()?.let { (doc, live) ->
            if (doc.hostId.isNotBlank()) Result.Found(doc, live) else Result.Unavailable("")
        } ?: Result.Unavailable("")
        404 -> Result.NotFound
        else -> Result.Unavailable("HTTP $code")
    }

    // One GET; the status and body (error body for >= 400) go to [f]. An
    // IOException becomes Unavailable with the exception's class name.
    private fun get(url: String, f: (Int, String) -> Result): Result = try {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        val code = c.responseCode
        val body = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        f(code, body)
    } catch (e: IOException) {
        Result.Unavailable(e.javaClass.simpleName)
    }

    /**
     * Resolves a typed code: a code with a public short ID reads
     * `/hostPublic/{shortId}` via [interpretPublic]; any other code reads
     * `/passcodes/{sha256(CODE)}` via [interpret].
     */
    fun lookup(projectId: String, apiKey: String, passcode: String, base: String = "https://firestore.googleapis.com"): Result {
        val sid = shortIdOf(passcode)
        if (sid != null) {
            return get(publicUrl(projectId, apiKey, sid, base), ::interpretPublic)
        }
        return get(docUrl(projectId, apiKey, passcode, base), ::interpret)
    }
}
