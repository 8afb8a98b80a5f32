package com.zenvovan.fm.listener

import com.zenvovan.fm.listener.ui.PlayState
import kotlinx.coroutines.delay

/** Cuenta la temporizacion en segundos y, al terminar, detiene la
 *  reproduccion y vuelve al estado inicial. */
internal suspend fun MainActivity.runSleepCountdown(minutes: Int) {
    // Long avoids Int overflow; 15 minutes gives 900 one-second ticks, and zero or less stops at
    // once.
    var left = minutes * 60L
    while (left > 0) {
        s.sleepLeftSec = left
        delay(1000)
        left--
    }
    s.sleepLeftSec = null
    controller?.stop()
    s.signalsOnly = false
    s.playState = PlayState.IDLE
}
