package com.zenvovan.fm.listener

/** Solo la ultima senal publicada, para avisar en tiempo real. */
internal suspend fun MainActivity.fetchLatestSignal(station: Station): SignalItem? =
    ListenerApi.latest(station, s.passcode, s.listenLang, flashTracker.lastAt)
