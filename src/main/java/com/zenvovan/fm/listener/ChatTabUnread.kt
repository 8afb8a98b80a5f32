package com.zenvovan.fm.listener

import com.zenvovan.fm.listener.ui.Tab

/** Refresh the chat unread marker whenever the tab/chat pair changes. */
class ChatTabUnread(private val activity: MainActivity) {
    /**
     * The pair itself is unused. Any change triggers a full unread refresh.
     */
    suspend fun run(pair: Pair<Tab, ChatView>) {
        activity.refreshChatUnread()
    }
}
