package com.zenvovan.fm.listener

/** Load the current ad rotation for the joined station. */
class AdsLoad(private val station: Station, private val activity: MainActivity) {
    /**
     * The passcode is read at call time, not when the station was joined.
     */
    suspend fun run(): List<AdItem> = ListenerApi.ads(station, activity.s.passcode)
}
