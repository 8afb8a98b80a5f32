package com.zenvovan.fm.listener

/** Mensajes de la radio. */
internal suspend fun MainActivity.fetchMessages(station: Station): List<StationMessage> =
    ListenerApi.messages(station, s.passcode)
