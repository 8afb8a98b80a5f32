package com.zenvovan.fm.listener

import java.net.URLEncoder
import org.json.JSONObject

/** Pure chat protocol and bookkeeping: urls, JSON in and out, merging, read marks and unread counts. */
object ChatLogic {
    fun chatUrl(st: Station): String = AdsLogic.hostBase(st) + "/v1/chat"

    /** The feed past [since]; a given [name] is announced with it. */
    fun feedUrl(st: Station, since: Long, name: String?): String =
        chatUrl(st) + "?since=$since" + (name?.let { "&name=" + URLEncoder.encode(it, "UTF-8") } ?: "")

    fun postJson(text: String, private: Boolean, name: String?): String =
        JSONObject().put("text", text).put("private", private).put("name", name ?: JSONObject.NULL).toString()

    fun parseMsg(o: JSONObject): ChatMsg = ChatMsg(
        o.getString("id"), o.getLong("seq"), o.optLong("ts"), o.optString("from"), o.optString("name"),
        o.optString("role", "listener"), o.optString("text"), false, o.optBoolean("private"), o.optString("to"),
    )

    fun parseFeed(body: String): ChatFeed {
        val j = JSONObject(body)
        val me = j.optJSONObject("me") ?: JSONObject()
        val arr = j.optJSONArray("messages")
        return ChatFeed(
            j.optString("room"), j.optLong("rev"), j.optInt("online"), me.optString("id"), me.optString("name"),
            j.optBoolean("muted"), j.optLong("mutedUntil"), j.optBoolean("full"),
            (0 until (arr?.length() ?: 0)).map { parseMsg(arr!!.getJSONObject(it)) },
        )
    }

    /** A refused send: the box's "error" code, else one told by the status. */
    fun reason(code: Int, body: String): ChatSend {
        val err = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
        return ChatSend.Failed(err.ifBlank { if (code == 403) "removed" else if (code == 429) "slow" else "network" }, "HTTP $code")
    }

    /** [cur] plus the feed's messages, one per id (the newer copy wins), in seq order. */
    fun merge(cur: List<ChatMsg>, f: ChatFeed): List<ChatMsg> =
        (cur + f.messages).associateBy { it.id }.values.sortedBy { it.seq }

    /** The read marks (group, private) with the shown [view] read up to its newest message. */
    fun markRead(msgs: List<ChatMsg>, seen: Pair<Long, Long>, view: ChatView): Pair<Long, Long> {
        val top = msgs.filter { it.private == (view == ChatView.PRIVATE) }.maxOfOrNull { it.seq } ?: return seen
        return if (view == ChatView.PRIVATE) seen.first to maxOf(seen.second, top) else maxOf(seen.first, top) to seen.second
    }

    /** Unread (group, private) messages past the read marks; [meId]'s own never count. */
    fun unreadSplit(msgs: List<ChatMsg>, seen: Pair<Long, Long>, meId: String): Pair<Int, Int> {
        val others = msgs.filter { it.fromId != meId }
        return others.count { !it.private && it.seq > seen.first } to others.count { it.private && it.seq > seen.second }
    }

    fun encodeRead(v: Pair<Long, Long>): String = "${v.first},${v.second}"

    fun decodeRead(s: String?): Pair<Long, Long> {
        val p = s?.split(',')?.mapNotNull { it.toLongOrNull() }
        return if (p?.size == 2) p[0] to p[1] else 0L to 0L
    }

    fun badge(n: Int): String = if (n > 99) "99+" else n.toString()
}
