package com.zenvovan.fm.listener

/** Load the chat feed for [name]. */
class ChatFeedLoad(
    private val station: Station,
    private val activity: MainActivity,
    private val name: String,
) {
    /**
     * chatRev is read when run is called, not at construction.
     */
    suspend fun run(): ChatFeed =
        ChatApi.feed(station, activity.s.passcode, activity.chatRev, name)
}
