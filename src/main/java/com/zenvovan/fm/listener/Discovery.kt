package com.zenvovan.fm.listener

import org.json.JSONObject

/** LAN station discovery. Pure logic that turns UDP probe replies and resolved
 *  mDNS services into hosts, accepting only private LAN addresses. */
object Discovery {
    /** mDNS service type. */
    const val SERVICE_TYPE = ""
    /** Marker expected in the "service" field of a UDP probe reply. */
    const val PROBE = ""
    const val UDP_PORT = 8788

    /** Parse a UDP probe reply into a host. Rejects the wrong protocol marker,
     *  malformed JSON, out-of-range ports, and any sender outside the private
     *  LAN so a spoofed reply can't point off-subnet. */
    fun parseReply(senderIp: String, body: String): FoundHost? = runCatching {
        val obj = JSONObject(body)
        if (obj.optString("service") != PROBE) return null
        val port = obj.getInt("port")
        if (port !in 1..65535) return null
        if (!ListenerApi.isPrivateLanHost(senderIp)) return null // only venue/LAN addresses
        val name = obj.optString("name", "Sample Station").take(60)
        FoundHost(name, "http://$senderIp:$port")
    }.getOrNull()

    /** Turn a resolved mDNS service into a host, enforcing the same private LAN gate. */
    fun fromNsd(name: String, ip: String?, port: Int): FoundHost? {
        if (ip == null || port !in 1..65535 || !ListenerApi.isPrivateLanHost(ip)) return null
        return FoundHost(name.take(60), "http://$ip:$port")
    }

    /** Result of trying a passcode against the discovered hosts: exactly one
     *  match, several matches, a specific failure, no match, or no hosts. */
    sealed class Outcome {
        data class One(val station: Station, val host: FoundHost) : Outcome()
        data class Many(val matches: List<Pair<FoundHost, Station>>) : Outcome()
        object NoMatch : Outcome()
        data class Failed(val error: Throwable) : Outcome()
        object NoneFound : Outcome()
    }

    /** Try [passcode] against EVERY host (deduped by URL) and bucket the
     *  results into an [Outcome]. [ApiError.BadPasscode] counts as a plain miss
     *  (the host was reachable); the FIRST other throwable is recorded so a
     *  connection failure surfaces specifically instead of as a wrong code.
     *  [connect] defaults to ListenerApi.direct. */
    fun tryPasscode(
        hosts: List<FoundHost>,
        passcode: String,
        connect: (url: String, passcode: String) -> Station = ListenerApi::direct,
    ): Outcome {
        val unique = hosts.distinctBy { it.url }
        if (unique.isEmpty()) return Outcome.NoneFound
        val connected = ArrayList<Pair<FoundHost, Station>>()
        var firstOther: Throwable? = null
        var badPass = 0
        for (h in unique) {
            runCatching { connect(h.url, passcode) }
                .onSuccess { connected += h to it }
                .onFailure {
                    when (it) {
                        is ApiError.BadPasscode -> badPass++
                        else -> if (firstOther == null) firstOther = it
                    }
                }
        }
        return when {
            connected.size == 1 -> Outcome.One(connected[0].second, connected[0].first)
            connected.size > 1 -> Outcome.Many(connected)
            // Surface a real failure ONLY when it's the sole reason nothing
            // connected; never let it mask a passcode mismatch against a
            // reachable host.
            firstOther != null && badPass == 0 -> Outcome.Failed(firstOther!!)
            else -> Outcome.NoMatch
        }
    }
}
