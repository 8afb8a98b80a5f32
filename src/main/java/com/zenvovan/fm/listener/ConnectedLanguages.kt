package com.zenvovan.fm.listener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The languages offered for this station, fetched live. On failure → the
// station's one known broadcast language. Selectable = offered ∩ enabled languages.
suspend fun connectedLanguages(station: Station, activity: MainActivity, key: String) {
    // Any failure falls back to a one-element list holding the broadcast language.
    val offered = runCatching {
        withContext(Dispatchers.IO) {
            connectedOfferedLanguages(station, activity)
        }
    }
        .getOrNull() ?: listOf(station.broadcastLanguage)
    val allowed = BrandLogic.allowedLangs(offered, activity.s.enabledLangs)
    activity.s.languages = BroadcastLangs.choices(allowed)
    // Prefers the stored choice for this station key among allowed languages.
    val pick = BroadcastLangs.selected(allowed, activity.prefs.stationLang(key))
    // Only an unchanged pick is stored directly here.
    if (pick != activity.s.listenLang) activity.setListenLang(pick) else // store the pick for this station
        activity.prefs.setStationLang(key, pick)
}
