package com.zenvovan.fm.listener

/** Carga el chat; un nombre de chat en blanco no se envia. */
private suspend fun MainActivity.loadChatFeed(station: Station): ChatFeed {
    // A blank name becomes null, so the feed request carries no name.
    val name = s.chatName.takeIf { it.isNotBlank() }
    return ChatApi.feed(station, s.passcode, chatRev, name)
}
