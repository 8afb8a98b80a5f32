package com.zenvovan.fm.listener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch the chat feed for [name] and apply it if the station hasn't changed meanwhile. */
class ChatNameRefresh(
    private val activity: MainActivity,
    private val station: Station,
    private val name: String,
) {
    suspend fun run() {
        // Fetch errors are dropped silently. A result is discarded if the station changed during
        // the call.
        runCatching {
            withContext(Dispatchers.IO) {
                ChatApi.feed(station, activity.s.passcode, activity.chatRev, name)
            }
        }.onSuccess { feed ->
            if (activity.s.station == station) activity.applyChat(feed)
        }
    }
}
