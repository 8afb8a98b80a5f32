package com.zenvovan.fm.listener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Mientras la radio suena, vigila nuevas senales (~cada 3 s), nuevos
 *  mensajes de la radio (~cada 30 s) y refresca la publi (~cada 5 min);
 *  no hace nada si no hay estacion o no suena. */
internal suspend fun MainActivity.watchPlaying(scope: CoroutineScope, pair: Pair<Station?, Boolean>) {
    val (station, playing) = pair
    if (station == null || !playing) return
    var n = 0
    while (scope.isActive) {
        // Failures are dropped so the loop keeps polling.
        runCatching { withContext(Dispatchers.IO) { fetchLatestSignal(station) } }
            .onSuccess { sg ->
                val (t, sig) = SignalFlash.onPoll(flashTracker, sg, playing = true)
                flashTracker = t
                if (sig != null) flash(sig)
            }
        n++
        if (n % 100 == 0) refreshAds()          // ~cada 5 min
        // Fires at n = 1, 11, 21…, so on the first pass and then every 10 × 3 s = 30 s.
        if (n % 10 == 1) runCatching { withContext(Dispatchers.IO) { fetchMessages(station) } }
            .onSuccess { if (s.station == station) s.messages = it }
        delay(3000)
    }
}
