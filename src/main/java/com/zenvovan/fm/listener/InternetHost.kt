package com.zenvovan.fm.listener

import java.net.URI

/**
 * Public-internet (HTTPS) host addresses: normalization, announce-order preference, and the
 * saved-station rule "a typed address wins; else the station's saved internet host reconnects".
 */
object InternetHost {

    private val HOST = Regex("")

    /**
     * Normalize user-typed input to a public `https://host[:port]` root (port 443 dropped), or a
     * private LAN `http://` address, or null.
     */
    fun normalize(input: String?): String? {
        val t = input?.trim()?.trimEnd(*charArrayOf()) ?: return null
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        val uri = runCatching { URI(if ("://" in t) t else "https://$t") }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        return when (uri.scheme?.lowercase()) {
            "https" -> if (HOST.matches(host) && !ListenerApi.isPrivateLanHost(host))
                "https://$host" + (if (uri.port > 0 && uri.port != 443) ":${uri.port}" else "") else null
            "http" -> if (ListenerApi.isPrivateLanHost(host))
                ListenerApi.normalizeHost("http://$host" + (if (uri.port > 0) ":${uri.port}" else "")) else null
            else -> null
        }
    }

    /** Whether the address is a public HTTPS one. */
    fun isPublic(url: String): Boolean = url.startsWith("https://")

    /**
     * Public addresses before the others, keeping the given order within each group.
     */
    fun preferPublic(list: List<String>): List<String> =
        list.filter { isPublic(it) } + list.filter { !isPublic(it) }

    /** The channel's saved internet host, if one was saved. */
    fun savedFor(saved: List<SavedStation>, passcode: String): String? =
        saved.firstOrNull { it.passcode == passcode && it.server.startsWith("direct:https://") }
            ?.server?.removePrefix("direct:")

    /**
     * The reconnect resolution rule: a typed address wins (normalized), else the saved internet
     * host, else null.
     */
    fun pick(typed: String?, saved: List<SavedStation>, passcode: String): String? =
        normalize(typed) ?: savedFor(saved, passcode)
}
