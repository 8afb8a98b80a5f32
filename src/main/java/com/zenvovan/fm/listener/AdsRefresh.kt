/*
 * Fetches the station's ads on the IO dispatcher, then caches them under key and applies them only
 * if that station is still the joined one.
 */
package com.zenvovan.fm.listener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background refresh of the joined station's ad rotation. */
class AdsRefresh(
    private val activity: MainActivity,
    private val station: Station,
    private val key: String,
) {
    suspend fun run() {
        // A failed fetch is swallowed, so the cached and shown ads stay as they were.
        runCatching {
            withContext(Dispatchers.IO) { ListenerApi.ads(station, activity.s.passcode) }
        }.onSuccess { fresh ->
            if (activity.s.station == station) {
                activity.prefs.setAds(key, fresh)
                activity.applyAds(station, fresh)
            }
        }
    }
}
