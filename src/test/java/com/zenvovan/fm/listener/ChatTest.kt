package com.zenvovan.fm.listener

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.zenvovan.fm.listener.ui.ChatStatus
import com.zenvovan.fm.listener.ui.Tab
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule(order = 0)
    val host = Host()

    // the device's "remove animations" setting: the Listen tab's ad wave would draw every frame
    @get:Rule(order = 1)
    val still = AnimationsOff()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val code = "GOLD7Q4K"

    @Test
    fun joinNameSendAndBadge() {
        val s = rule.activity.s
        waitFor { !s.splash }
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput(code)
        rule.onNodeWithText("Join").performClick()
        waitFor { s.station != null }
        rule.onNodeWithText("Chat").performClick()
        waitFor { s.chatStatus == ChatStatus.OK }
        rule.onNodeWithText("Gold Desk FM").assertExists() // the room
        rule.onNodeWithText("Set name").performClick()
        rule.onNodeWithText("Name").performTextInput("Nadia")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Message the room").performTextInput("hello room")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor { s.chat.any { it.text == "hello room" && !it.private && it.fromId == s.chatMeId } && s.chatDraft.isEmpty() }
        rule.onNodeWithText("hello room").assertExists()
        rule.onNodeWithText("Nadia").assertExists() // the name button
        rule.onNodeWithText("Signals").performClick()
        host.box.postAsStation(code, "station says hi")
        waitFor(60_000) { s.chatUnread == 1 } // the 20 s loop while another tab is open
        assertEquals(Tab.SIGNALS, s.tab)
        rule.onNodeWithText("1", useUnmergedTree = true).assertExists()
    }

    private fun m(id: String, seq: Long, from: String = "u:b", priv: Boolean = false, text: String = id) =
        ChatMsg(id, seq, 0L, from, "", "listener", text, private = priv)

    @Test
    fun mergeKeepsOneCopyPerIdInSeqOrder() {
        val cur = listOf(m("a", 1), m("c", 3, text = "old"))
        val f = ChatFeed("", 3, 0, "", "", false, 0, false, listOf(m("c", 3, text = "new"), m("b", 2)))
        assertEquals(listOf("a" to "a", "b" to "b", "c" to "new"), ChatLogic.merge(cur, f).map { it.id to it.text })
    }

    @Test
    fun readMarksUnreadSplitAndBadge() {
        val msgs = listOf(m("g1", 1), m("p2", 2, priv = true), m("g3", 3, from = "me"), m("g4", 4), m("p5", 5, priv = true))
        // the shown view is read to its newest message, the other mark stays, marks never go back
        assertEquals(4L to 1L, ChatLogic.markRead(msgs, 0L to 1L, ChatView.GROUP))
        assertEquals(2L to 5L, ChatLogic.markRead(msgs, 2L to 0L, ChatView.PRIVATE))
        assertEquals(9L to 9L, ChatLogic.markRead(msgs, 9L to 9L, ChatView.GROUP))
        assertEquals(3L to 4L, ChatLogic.markRead(listOf(m("g1", 1)), 3L to 4L, ChatView.PRIVATE))
        // own messages never count; group and private apart
        assertEquals(2 to 2, ChatLogic.unreadSplit(msgs, 0L to 0L, "me"))
        assertEquals(1 to 1, ChatLogic.unreadSplit(msgs, 1L to 2L, "me"))
        assertEquals(0 to 0, ChatLogic.unreadSplit(msgs, 5L to 5L, "me"))
        // the stored marks
        assertEquals(4L to 7L, ChatLogic.decodeRead(ChatLogic.encodeRead(4L to 7L)))
        for (bad in listOf(null, "", "4", "x,1", "1,2,3")) assertEquals(0L to 0L, ChatLogic.decodeRead(bad))
        assertEquals("99", ChatLogic.badge(99))
        assertEquals("99+", ChatLogic.badge(100))
    }

    @Test
    fun sendRefusalReasons() {
        fun r(c: Int, body: String) = ChatLogic.reason(c, body) as ChatSend.Failed
        assertEquals(ChatSend.Failed("muted", "HTTP 403"), r(403, """{"error":"muted"}"""))
        assertEquals("link", r(400, """{"error":"link"}""").reason)
        assertEquals("duplicate", r(409, """{"error":"duplicate"}""").reason)
        assertEquals("removed", r(403, "").reason)
        assertEquals("slow", r(429, "{}").reason)
        assertEquals("network", r(502, "<html>bad gateway</html>").reason)
        assertEquals("network", r(400, """{"error":""}""").reason)
    }

    @Test
    fun apiStatusMapping() {
        val box = host.box
        fun st(base: String = box.url) = Station("t", "t", "", "$base/v1/signals", "")
        val gold = st()
        box.postAsStation(code, "hello")
        box.mute(code, "Ann", 4_000_000_000_000L)
        val f = ChatApi.feed(gold, " $code ", 0, "Ann") // the passcode header is trimmed
        assertEquals(listOf("Gold Desk FM", 1L, 1, "u:Ann", "Ann", true, 4_000_000_000_000L),
            listOf(f.room, f.rev, f.online, f.meId, f.meName, f.muted, f.mutedUntil))
        assertEquals(listOf("hello"), f.messages.map { it.text })
        assertTrue(ChatApi.feed(gold, code, 1, null).messages.isEmpty()) // since
        assertThrows(ApiError.BadPasscode::class.java) { ChatApi.feed(gold, "NOPE1234", 0, null) }
        assertThrows(ChatUnsupported::class.java) { ChatApi.feed(gold, "ZV7K2M8H3Q9TRW", 0, null) }
        box.remove(code, "Bob")
        assertThrows(ChatRemoved::class.java) { ChatApi.feed(gold, code, 0, "Bob") }

        fun send(text: String, name: String?, priv: Boolean = false, at: Station = gold) =
            ChatApi.send(at, code, text, priv, name)
        val ok = send("hi all", "Cy") as ChatSend.Ok
        assertEquals(listOf("hi all", "u:Cy", false), listOf(ok.msg.text, ok.msg.fromId, ok.msg.private))
        assertEquals("duplicate", (send("hi all", "Cy") as ChatSend.Failed).reason)
        assertTrue((send("just you", "Cy", priv = true) as ChatSend.Ok).msg.private)
        assertEquals("link", (send("see https://x.example", "Cy") as ChatSend.Failed).reason)
        assertEquals("muted", (send("hey", "Ann") as ChatSend.Failed).reason)
        assertEquals("removed", (send("hey", "Bob") as ChatSend.Failed).reason)
        assertEquals("network", (send("hey", "Cy", at = st("http://localhost:1")) as ChatSend.Failed).reason)

        // statuses the box's chat never answers
        val srv = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        for (c in listOf(429, 500)) srv.createContext("/$c/v1/chat") { it.sendResponseHeaders(c, -1); it.close() }
        srv.start()
        try {
            val u = "http://localhost:${srv.address.port}"
            assertThrows(ApiError.RateLimited::class.java) { ChatApi.feed(st("$u/429"), code, 0, null) }
            assertThrows(ApiError.Network::class.java) { ChatApi.feed(st("$u/500"), code, 0, null) }
            assertEquals(ChatSend.Failed("slow", "HTTP 429"), send("hey", "Cy", at = st("$u/429")))
        } finally {
            srv.stop(0)
        }
    }
}
