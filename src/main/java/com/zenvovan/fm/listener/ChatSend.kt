package com.zenvovan.fm.listener

/** The result of posting a chat message. */
sealed class ChatSend {
    data class Ok(val msg: ChatMsg) : ChatSend()
    data class Failed(val reason: String, val detail: String) : ChatSend()
}
