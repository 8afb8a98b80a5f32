/*
 * Chat room state decoded by ChatLogic.parseFeed from a 200 feed reply.
 */
package com.zenvovan.fm.listener

data class ChatFeed(
    val room: String,
    val rev: Long,
    val online: Int,
    val meId: String,
    val meName: String,
    val muted: Boolean,
    val mutedUntil: Long,
    val full: Boolean,
    val messages: List<ChatMsg>,
)
