package com.zenvovan.fm.listener

/** Unlocks after [taps] taps, each within [gapMs] of the one before. */
class TapUnlock(private val taps: Int = 7, private val gapMs: Long = 600) {
    private var count = 0
    private var last = 0L

    /** Counts a tap at [nowMs]; true on the tap that completes the run. */
    fun tap(nowMs: Long): Boolean {
        count = if (count > 0 && nowMs - last <= gapMs) count + 1 else 1
        last = nowMs
        if (count < taps) return false
        count = 0
        return true
    }
}
