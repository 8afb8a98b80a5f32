package com.zenvovan.fm.listener

/** Consulta unica de senales en la lengua de escucha. */
private suspend fun MainActivity.pollSignals(station: Station): List<SignalItem> =
    ListenerApi.signals(station, s.passcode, s.listenLang)
