package com.zenvovan.fm.listener

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * A short-key code's host address, read from its public host record (`/hostPublic/{shortId}`):
 * the public address, else the first announced one, with the record's update time.
 */
object AddressLookup {
    /** The Firestore REST base, set from the app's settings. */
    var base = "https://firestore.googleapis.com"

    fun fetch(code: String): Pair<String, Long> {
        val sid = FirebaseLookup.shortIdOf(code) ?: throw IllegalArgumentException("not a short-key code")
        val c = (URL(FirebaseLookup.publicUrl(BuildConfig.FIREBASE_PROJECT_ID, "", sid, base)).openConnection()
            as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 6000 }
        if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
        val body = c.inputStream.bufferedReader().use { it.readText() }
        val live = HostLocate.parseLive(body)
        val addr = live.publicAddress ?: live.addresses.firstOrNull() ?: throw IOException("no address")
        val at = JSONObject(body).optJSONObject("fields")?.optJSONObject("updatedAt")
            ?.optString("integerValue")?.toLongOrNull() ?: 0L
        return addr to at
    }
}
