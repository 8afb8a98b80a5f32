/*
 * Fetches a station's chat feed and posts messages over HttpURLConnection, both through http,
 * which returns the status code and body text. feed turns every non-200 status into a thrown
 * error, while send catches any Exception and returns ChatSend.Failed instead.
 */
package com.zenvovan.fm.listener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// Chat HTTP: the passcode goes as a header, and plain http:// is only allowed where
// ListenerApi.cleartextAllowed permits it.
object ChatApi {

    fun feed(st: Station, passcode: String, since: Long, name: String?): ChatFeed {
        val (code, body) = http(ChatLogic.feedUrl(st, since, name), null, passcode)
        // Any status not listed, such as 302 or 500, becomes ApiError.Network carrying the code,
        // for example "Server error 500".
        return when (code) {
            200 -> ChatLogic.parseFeed(body)
            401 -> throw ApiError.BadPasscode()
            403 -> throw ChatRemoved()
            404 -> throw ChatUnsupported()
            429 -> throw ApiError.RateLimited()
            else -> throw ApiError.Network("Server error $code")
        }
    }

    /** Non-200 answers are mapped by [ChatLogic.reason]; exceptions come back as [ChatSend.Failed]. */
    fun send(st: Station, passcode: String, text: String, isPrivate: Boolean, name: String?): ChatSend = try {
        val (code, body) = http(ChatLogic.chatUrl(st), ChatLogic.postJson(text, isPrivate, name), passcode)
        // A 200 reply must hold a "message" object; if it does not, the JSON exception is caught
        // below and becomes Failed.
        if (code == 200) ChatSend.Ok(ChatLogic.parseMsg(JSONObject(body).getJSONObject("message")))
        else ChatLogic.reason(code, body)
    } catch (e: Exception) {
        ChatSend.Failed("network", e.message ?: "network error") // thrown ApiError rides its own detail
    }

    private fun http(url: String, postJson: String?, passcode: String): Pair<Int, String> = try {
        // The check runs before any connection opens, so a rejected URL never reaches the network.
        if (!ListenerApi.cleartextAllowed(url)) {
            throw ApiError.Network("Plain http:// is only allowed to private LAN addresses")
        }
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 10000
            setRequestProperty("X-ARZ-Passcode", passcode.trim())
            if (postJson != null) {
                requestMethod = "POST"; doOutput = true
                setRequestProperty("content-type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, matching the declared charset.
                outputStream.use { it.write(postJson.toByteArray()) }
            }
        }
        val code = conn.responseCode
        // For status 400 and above the body comes from errorStream; when that is null the body is
        // an empty string, so a bare 404 gives (404, "").
        val body = (if (code < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        code to body
    } catch (e: IOException) {
        throw ApiError.Network(e.message ?: "network error")
    }
}
