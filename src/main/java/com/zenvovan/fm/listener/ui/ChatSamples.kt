/*
 * Provides a fixed sample chat thread and a UiState preset, built on Samples.state, that opens the
 * chat tab with it. The preset's chat fields are set first and the caller's block runs after them,
 * so any field can be overridden per use.
 */
package com.zenvovan.fm.listener.ui

import com.zenvovan.fm.listener.ChatMsg

//  Representative chat thread (inbound host/listener interleaved with own
//  sends, PM thread, status ticks) for layout review — NOT live data.
internal object ChatSamples {
    /**
     * Every message time is an offset below this constant, so order and relative times never
     * depend on the device clock.
     */
    private const val baseTimeMillis = 1_761_854_400_000L // fixed, deterministic

    /**
     * Six messages with sequence numbers 1 to 6 and rising times: c1 is 600,000 ms (10 minutes)
     * before the base and c6 is 100,000 ms before it.
     */
    val msgs =
        listOf(
            ChatMsg("c1", 1, baseTimeMillis - 600_000L, "p1", "Usman Hyderabad", "listener",
                "Assalam o alaikum sab ko! Gold aaj kaisa chal raha hai?"),
            ChatMsg("c2", 2, baseTimeMillis - 540_000L, "station", "Demo Bullion Radio", "host",
                "Wa alaikum assalam! Next signal 9 PM ke baad aayega, tuned rahiye."),
            ChatMsg("c3", 3, baseTimeMillis - 300_000L, "me", "Nadia", "listener",
                "Shukriya, last trade ka profit acha tha \uD83D\uDC4D"),
            ChatMsg("c4", 4, baseTimeMillis - 120_000L, "p2", "Kamran", "listener",
                "Mera bhi 44 pips profit hua."),
            ChatMsg("c5", 5, baseTimeMillis - 110_000L, "me", "Nadia", "listener",
                "Mera account renew karna hai, kis se baat karoon?", false, true, "host"),
            ChatMsg("c6", 6, baseTimeMillis - 100_000L, "station", "Demo Bullion Radio", "host",
                "Aap ka renewal kar diya hai. Shukriya!", false, true, "me"),
        )
    /**
     * Starts from the general Samples.state preset and layers the chat fields over it.
     */
    fun state(block: UiState.() -> Unit = {}): UiState =
        Samples.state {
            tab = Tab.CHAT
            // "me" matches the sender id of c3 and c5, and chatName matches their display name.
            chat = msgs; chatMeId = "me"; chatName = "Nadia"
            chatRoom = "Demo Bullion Radio"; chatOnline = 12
            chatStatus = ChatStatus.OK
            // One unread message in total and one unread private message.
            chatUnread = 1; chatUnreadPrivate = 1
            // Runs last, so for example state { chatStatus = ChatStatus.OFFLINE } replaces the OK
            // set above.
            block()
        }
}
