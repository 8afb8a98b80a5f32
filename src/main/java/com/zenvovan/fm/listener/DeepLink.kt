package com.zenvovan.fm.listener

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

// Deep links: extracts a join host or a join code from a link.
object DeepLink {
    /** The public landing page and its accepted spellings. */
    const val WEB_HOST = ""
    val WEB_HOSTS = setOf(WEB_HOST, "", "")

    private val CODE = Regex("")

    /** Reads the `host` query parameter of a custom-scheme join link, decodes
     *  it, normalizes it via InternetHost.normalize and re-gates it by
     *  InternetHost.isPublic so a pasted link can't yield a LAN host. Null when
     *  it yields no public host. */
    fun host(link: String?): String? {
        val t = link?.trim() ?: return null
        val u = runCatching { URI(t) }.getOrNull() ?: return null
        if (u.scheme != "" || u.host != "join") return null
        val enc = u.rawQuery?.split(*charArrayOf())?.firstNotNullOfOrNull { p ->
            val kv = p.split(*charArrayOf(), limit = 2)
            if (kv.size == 2 && kv[0] == "host") kv[1] else null
        } ?: return null
        val decoded = runCatching { URLDecoder.decode(enc, "UTF-8") }.getOrNull() ?: return null
        return InternetHost.normalize(decoded)?.takeIf { InternetHost.isPublic(it) }
    }

    /** Extracts a join code from a custom-scheme or web join link, taken from
     *  the `code` query parameter or else the fragment. */
    fun code(link: String?): String? {
        val t = link?.trim() ?: return null
        val u = runCatching { URI(t) }.getOrNull() ?: return null
        val accepted = (u.scheme == "" && u.host == "join") ||
            (u.scheme == "https" && u.host?.lowercase(Locale.ROOT) in WEB_HOSTS &&
                (u.path == "" || (u.path?.startsWith("") == true)))
        if (!accepted) {
            return null // unknown scheme/host
        }
        val q = u.rawQuery?.split(*charArrayOf())?.firstNotNullOfOrNull { p ->
            val kv = p.split(*charArrayOf(), limit = 2)
            if (kv.size == 2 && kv[0] == "code") kv[1] else null
        }
        val frag = q ?: u.rawFragment ?: return null // fall back to the fragment
        val dec = runCatching { URLDecoder.decode(frag, "UTF-8") }.getOrNull() ?: return null
        val cand = dec.trim().uppercase(Locale.ROOT)
        return if (CODE.matches(cand)) cand else null
    }
}
