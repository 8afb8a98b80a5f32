package com.zenvovan.fm.listener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One-shot trade flash. Baseline once, then flash only signals that are new.
 */
object SignalFlash {
    const val FLIP_MS = 700L
    const val PULSE_MS = 5000L
    const val SETTLE_MS = 7000L
    const val TOTAL_MS = FLIP_MS + PULSE_MS + SETTLE_MS

    data class Tracker(
        val baselined: Boolean = false,
        val lastId: String? = null,
        val lastAt: Long = 0L,
    )

    /** Pure poll transition. [latest] = the newest signal or null. Returns
     *  (new tracker, signal to flash or null). */
    fun onPoll(t: Tracker, latest: SignalItem?, playing: Boolean): Pair<Tracker, SignalItem?> {
        if (!playing) return t to null
        if (latest == null) return t.copy(baselined = true) to null
        val next = Tracker(baselined = true, lastId = latest.id, lastAt = maxOf(t.lastAt, latest.at))
        // First sight only baselines; flash only when the id differs from the last-seen one
        // and the timestamp is not older than the last-seen one.
        val flash = t.baselined && latest.id != t.lastId && latest.at >= t.lastAt
        return next to if (flash) latest else null
    }

    /** [elapsedMs] since the flash started; widget hidden once it returns [FlashPhase.GONE].
     *  Reduced motion skips the flip and the pulse. */
    fun phase(elapsedMs: Long, reduceMotion: Boolean): FlashPhase {
        val flipEnd = if (reduceMotion) 0L else FLIP_MS
        val pulseEnd = flipEnd + PULSE_MS
        return when {
            elapsedMs < 0 -> FlashPhase.GONE
            elapsedMs < flipEnd -> FlashPhase.FLIP_IN
            elapsedMs < pulseEnd && !reduceMotion -> FlashPhase.PULSE
            elapsedMs < TOTAL_MS -> FlashPhase.SETTLED
            else -> FlashPhase.GONE
        }
    }

    fun latestUrl(st: Station, lang: String, since: Long): String {
        val base = AdsLogic.hostBase(st)
        return ListenerApi.withLang("$base/v1/signals/latest", lang) +
            (if (since > 0) "&since=$since" else "")
    }

    /** Null when the body is unparseable or carries no signal. */
    @Throws(JSONException::class)
    fun parseLatest(body: String): SignalItem? {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        if (!root.has("signal") || root.isNull("signal")) return null
        val wrapped = JSONObject().put("signals", JSONArray().put(root.getJSONObject("signal")))
        return ListenerApi.parseSignals(wrapped.toString()).firstOrNull()
    }
}
