/*
 * Converts saved stations to and from a JSON array of name, passcode and server objects, and keeps
 * a newest-first list where passcode plus server identifies an entry.
 */
package com.zenvovan.fm.listener

import org.json.JSONArray
import org.json.JSONObject

object SavedStations {
    const val DIRECT = "direct:"

    fun encode(list: List<SavedStation>): String = JSONArray().apply {
        list.forEach {
            put(JSONObject()
                .put("name", it.name).put("passcode", it.passcode).put("server", it.server))
        }
    }.toString()

    /**
     * A null input parses as an empty array; any malformed entry or missing key makes the whole
     * result empty, not partial.
     */
    fun decode(s: String?): List<SavedStation> = runCatching {
        val a = JSONArray(s ?: "[]")
        (0 until a.length()).map { i ->
            a.getJSONObject(i).let { o ->
                SavedStation(o.getString("name"), o.getString("passcode"), o.getString("server"))
            }
        }
    }.getOrDefault(emptyList())

    /** Prepends [new], drops older entries with the same passcode+server, caps at [cap]. */
    fun upsert(list: List<SavedStation>, new: SavedStation, cap: Int = 20): List<SavedStation> =
        (listOf(new) + list.filterNot { it.passcode == new.passcode && it.server == new.server })
            .take(cap)
}
