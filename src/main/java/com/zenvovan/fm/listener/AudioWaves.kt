/*
 * Maps a millisecond clock to per-bar heights for an animation, and gives flat REST bars when
 * inactive.
 */
package com.zenvovan.fm.listener

import kotlin.math.PI
import kotlin.math.sin

// Bar heights from three summed sine waves, scaled into [MIN, 1]
object AudioWaves {
    const val BARS = 24
    const val MIN = 0.12f
    const val REST = 0.18f

    fun levels(tMs: Long, bars: Int = BARS, active: Boolean = true): List<Float> {
        if (!active) return List(bars) { REST }
        val t = tMs / 1000.0
        return List(bars) { i ->
            val u = i.toDouble() / bars
            val m = Math.abs(sin(2 * PI * (1.3 * t + 1.7 * u))) * 0.55 +
                Math.abs(sin(2 * PI * (2.9 * t + 3.1 * u) + i)) * 0.3 +
                Math.abs(sin(2 * PI * (5.3 * t + 7.0 * u) + i * 2)) * 0.15
            (MIN + m.toFloat() * (1f - MIN)).coerceIn(MIN, 1f)
        }
    }
}
