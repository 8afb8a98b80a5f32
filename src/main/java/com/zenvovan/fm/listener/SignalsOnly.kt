package com.zenvovan.fm.listener

import com.zenvovan.fm.listener.ui.PlayState
import org.json.JSONObject

/**
 * Pure helpers for channels that can serve a signals-only stream (`?music=0`).
 */
object SignalsOnly {
    const val PARAM = "music"

    /** Gain for the signal announce leg. */
    const val ANNOUNCE_GAIN_MB = 0

    enum class Tap { PLAY, MUSIC_OFF, MUSIC_ON, STOP }

    /** The user tap for the given playback state. IDLE always starts. */
    fun onTap(state: PlayState, signalsOnly: Boolean, supported: Boolean): Tap = when {
        state == PlayState.IDLE -> Tap.PLAY
        signalsOnly -> Tap.MUSIC_ON
        supported -> Tap.MUSIC_OFF
        else -> Tap.STOP
    }

    /** [url] with `music=0` added iff [signalsOnly]; any existing music parameter is dropped
     *  first, so it is never duplicated. */
    fun streamUri(url: String, signalsOnly: Boolean): String {
        val q = url.indexOf('?')
        val base = if (q < 0) url else url.substring(0, q)
        val kept = if (q < 0) emptyList()
            else url.substring(q + 1).split(*charArrayOf())
                .filter { it.isNotEmpty() && it.substringBefore('=') != PARAM }
        val params = if (signalsOnly) kept + "$PARAM=0" else kept
        return if (params.isEmpty()) base else base + "?" + params.joinToString("&")
    }

    /** True when [uri] carries `music=0` in its query. */
    fun isSignalsOnly(uri: String?): Boolean =
        uri?.substringAfter('?', "").orEmpty().split(*charArrayOf()).any { it == "$PARAM=0" }

    fun gainMb(uri: String?): Int = 0

    /** Health URL beside the stream's `/live` path. */
    fun healthUrl(st: Station): String = st.streamUrl.substringBefore("/live") + "/health"

    /** Parse of GET {engine}/health — absent/false/unparseable ⇒ unsupported (the tap
     *  degrades to Stop). */
    fun supported(healthBody: String?): Boolean = runCatching {
        JSONObject(healthBody!!).optBoolean("speechOnly", false)
    }.getOrDefault(false)
}
