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

/** Carga el chat; un nombre de chat en blanco no se envia. */
internal suspend fun MainActivity.loadChatFeed(station: Station): ChatFeed {
    // A blank name becomes null, so the feed request carries no name.
    val name = s.chatName.takeIf { it.isNotBlank() }
    return ChatApi.feed(station, s.passcode, chatRev, name)
}
