package com.zenvovan.fm.listener

import org.json.JSONObject

/** The broadcast language chosen per station, kept as one JSON map from station key to language. */
object StationLangs {
    /** One station: where it was joined and with which passcode. */
    fun key(where: String, passcode: String): String = "$where|${passcode.trim()}"

    fun encode(m: Map<String, String>): String = JSONObject(m).toString()

    fun decode(s: String?): Map<String, String> = runCatching {
        val o = JSONObject(s ?: "{}")
        o.keys().asSequence().associateWith { o.getString(it) }
    }.getOrDefault(emptyMap())
}
