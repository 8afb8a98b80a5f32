package com.zenvovan.fm.listener

/**
 * Pure listener-volume logic (no Android deps, so it is unit-testable). An in-stream ad
 * never plays while the user has muted the stream.
 */
internal object PlaybackVolume {
    /** Clamp a user volume to 0f..1f. */
    fun clamp(v: Float): Float = v.coerceIn(0f, 1f)

    /** Player volume to use when playing an in-stream ad: the clamped [volume] when the listener is unmuted and
     *  NOT ducking, else 0.
     *
     *  [ducked] defaults to false, so callers that don't duck get the plain unmuted/muted behaviour. */
    fun adVolume(muted: Boolean, volume: Float, ducked: Boolean = false): Float = if (muted || ducked) 0f else clamp(volume)
}
