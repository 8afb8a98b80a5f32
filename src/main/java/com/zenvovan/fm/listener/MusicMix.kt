package com.zenvovan.fm.listener

import org.json.JSONObject

// Backing-music mix carried on the stream URL as the `music` query param.
// `param()` decides what to append to the play URL: `music=0` when the backing
// music is off, `music=<level>` when a supported level other than 100% is set,
// or nothing otherwise so the default URL stays unchanged.
internal object MusicMix {
    const val PARAM = "music"
    const val STEP = 10
    const val DEFAULT = 100
    const val MAX = 150

    /** Clamp to the supported 0..150% range and snap to a 10% notch. */
    fun normalize(v: Int): Int =
        ((v.coerceIn(0, MAX) + STEP / 2) / STEP * STEP).coerceIn(0, MAX)

    /** Slider position (0f..1.5f) → mix percent (0..150, snapped to 10%). */
    fun fromSlider(position: Float): Int = normalize(Math.round(position * DEFAULT))

    /** Mix percent → slider position (0f..1.5f, snapped to 10%). */
    fun toSlider(level: Int): Float = normalize(level) / DEFAULT.toFloat()

    /** Value for the `music` query param, or null when it should NOT be sent: 0 while
     *  the backing music is off, the normalized level when the level is supported and
     *  not 100, otherwise null. */
    fun param(musicOn: Boolean, level: Int, levelSupported: Boolean): Int? {
        // Rounds half up to the nearest notch, after clamping: 104 → 100, 105 → 110, 200 → 150, -5
        // → 0.
        val l = normalize(level)
        return when {
            !musicOn -> 0
            // A supported level of exactly 100 sends nothing so the default URL stays unchanged,
            // and an unsupported level is never sent.
            levelSupported && l != DEFAULT -> l
            else -> null   // backing music on at 100% (or level unsupported) → no param
        }
    }

    /** Fold the `music` param into [url] without disturbing its other params. Any
     *  existing `music` is replaced so the level is never duplicated, and a null
     *  [param] drops it. */
    fun streamUri(url: String, param: Int?): String {
        // Only the first '?' splits base from query; a URL without one gets a fresh '?' if a param
        // is added.
        val q = url.indexOf('?')
        val base = if (q < 0) url else url.substring(0, q)
        // Empty segments from "?&" or a trailing '&' are dropped, and a bare "music" with no '='
        // also counts as the param.
        val kept = (if (q < 0) emptyList() else url.substring(q + 1).split('&'))
            .filter { it.isNotEmpty() && it.substringBefore('=') != PARAM }
        val all = if (param != null) kept + "$PARAM=$param" else kept
        // ("h/s?a=1&music=80", 120) → "h/s?a=1&music=120"; ("h/s?music=80", null) → "h/s" with no
        // dangling '?'.
        return if (all.isEmpty()) base else base + "?" + all.joinToString("&")
    }

    /** From health JSON: (speechOnly, musicLevel supported). Each flag is read
     *  independently; a missing flag or a null/unparseable body → false. */
    fun supported(healthBody: String?): Pair<Boolean, Boolean> = try {
        // A null body throws here, so it lands in the catch and reads as (false, false), the same
        // as malformed JSON.
        val o = JSONObject(healthBody!!)
        o.optBoolean("speechOnly", false) to o.optBoolean("musicLevel", false)
    } catch (t: Throwable) {
        false to false
    }
}
