/*
 * Joins a station from a join code. Codes with a short id first resolve an address and try a
 * direct connection, labelled "direct:" plus the normalized host. If any step of that fails, the
 * code goes through FirebaseLookup instead. Its result either sets an error, falls back to LAN, or
 * stores the brand and enabled languages before connecting from the document. Every path that
 * returns clears s.joining.
 */
package com.zenvovan.fm.listener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Short-key codes first try a direct connection; otherwise the code is looked up.
internal suspend fun joinFirebase(activity: MainActivity, code: String) {
    if (FirebaseLookup.shortIdOf(code) != null) {
        val hit = withContext(Dispatchers.IO) { joinFirebaseHit(code) }
        if (hit != null) {
            val st =
                runCatching {
                    withContext(Dispatchers.IO) {
                        joinFirebaseStation(hit, code)
                    }
                }.getOrNull()
            if (st != null) {
                activity.connected(st, "direct:" + ListenerApi.normalizeHost(hit.first))
                activity.s.joining = false
                return
            }
            // hit but station unreachable → normal lookup
        }
    }
    val r = withContext(Dispatchers.IO) { joinFirebaseLookup(activity, code) }
    when (r) {
        is FirebaseLookup.Result.NotFound -> activity.s.joinError = ErrorKind.WRONG_PASSCODE
        is FirebaseLookup.Result.Disabled -> activity.s.joinError = ErrorKind.PASSCODE_DISABLED
        is FirebaseLookup.Result.Unavailable -> {
            activity.s.joining = false
            activity.joinLan() // lookup unavailable → try LAN
            return
        }
        is FirebaseLookup.Result.Found -> {
            // These are set before connectFromDoc, and connectedLanguages filters offered
            // languages against s.enabledLangs.
            activity.s.brand = r.doc.brand
            activity.s.enabledLangs = r.doc.languages
            activity.connectFromDoc(r.doc, code, r.live)
        }
    }
    activity.s.joining = false
}
