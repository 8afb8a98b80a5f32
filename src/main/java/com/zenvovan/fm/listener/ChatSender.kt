package com.zenvovan.fm.listener

/** Post a chat message; a blank chat name is sent as none. */
class ChatSender(
    private val station: Station,
    private val activity: MainActivity,
    private val text: String,
    private val isPrivate: Boolean,
) {
    suspend fun run(): ChatSend {
        val name = activity.s.chatName
        // Empty and whitespace-only names are both sent as null.
        return ChatApi.send(station, activity.s.passcode, text, isPrivate, name.ifBlank { null })
    }
}
