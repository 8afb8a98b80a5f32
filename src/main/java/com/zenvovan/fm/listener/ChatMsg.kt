package com.zenvovan.fm.listener

/** One chat message. [seq] rises with each message in the room; a [private] message
 *  goes between a listener and the station, [to] naming the other party. */
data class ChatMsg(
    val id: String,
    val seq: Long,
    val ts: Long,
    val fromId: String,
    val fromName: String,
    val role: String,
    val text: String,
    val pending: Boolean = false,
    val private: Boolean = false,
    val to: String = "",
)
