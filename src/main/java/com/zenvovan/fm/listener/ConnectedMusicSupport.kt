package com.zenvovan.fm.listener

// Music support flags reported by the station.
private suspend fun connectedMusicSupport(station: Station): Pair<Boolean, Boolean> =
    ListenerApi.musicSupport(station)
