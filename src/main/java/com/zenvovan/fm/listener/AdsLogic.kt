/*
 * Turns a station's signals URL into its ads endpoint, parses the ads JSON into AdItem values, and
 * stores them as a JSON string and reads them back. Parsing resolves relative urls against a base,
 * adds the passcode, drops urls that ListenerApi.cleartextAllowed rejects, and removes duplicate
 * urls. Small helpers decide whether the banner shows and whether an ad counts as audio, and
 * shouldLoad hands its answer to AdPlaybackPolicy.
 */
package com.zenvovan.fm.listener

object AdsLogic {
    /**
     * If "/v1/signals" is absent, substringBefore returns the whole URL unchanged.
     */
    fun hostBase(st: Station): String = st.signalsUrl.substringBefore("/v1/signals")
    fun adsUrl(st: Station): String = "${hostBase(st)}/v1/ads"

    /** Parse /v1/ads; relative urls resolved against base; drops urls the cleartext policy rejects and duplicates. */
    fun parse(body: String, base: String, passcode: String): List<AdItem> {
        // Malformed JSON or a missing "ads" array gives an empty list.
        val arr = runCatching { org.json.JSONObject(body).optJSONArray("ads") }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val rawUrl = o.optString("url").ifBlank { return@mapNotNull null }
            val url = if (rawUrl.startsWith("/")) ListenerApi.withPasscode("$base$rawUrl", passcode) else rawUrl
            if (!ListenerApi.cleartextAllowed(url)) return@mapNotNull null
            // A missing "id" falls back to the hex hashCode of the raw url.
            AdItem(o.optString("id", rawUrl.hashCode().toString(16)), url, o.optString("kind"))
        }.distinctBy { it.url }
    }

    /** The bottom banner is visible whenever ads OR a flash exist. */
    fun showBox(ads: List<AdItem>, flash: SignalItem? = null): Boolean = ads.isNotEmpty() || flash != null

    fun isAudio(ad: AdItem?): Boolean {
        if (ad == null) return false
        if (ad.kind.equals("audio", true)) return true
        // Example: "X.MP3?t=1" gives "mp3". A url with no dot yields the whole string, which
        // matches no extension.
        val ext = ad.url.lowercase().substringBefore('?').substringAfterLast('.')
        return ext in setOf("mp3", "m4a", "wav", "ogg", "aac")
    }

    fun shouldLoad(ads: List<AdItem>, screenVisible: Boolean = true): Boolean =
        AdPlaybackPolicy.shouldKeepPlayer(ads)

    fun encode(ads: List<AdItem>): String = org.json.JSONArray().also { arr ->
        ads.forEach { arr.put(org.json.JSONObject().put("id", it.id).put("url", it.url).put("kind", it.kind)) }
    }.toString()

    /**
     * Null decodes as an empty list, and one bad entry empties the whole result.
     */
    fun decode(s: String?): List<AdItem> = runCatching {
        val arr = org.json.JSONArray(s ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it); AdItem(o.getString("id"), o.getString("url"), o.optString("kind"))
        }
    }.getOrElse { emptyList() }
}
