package com.zenvovan.fm.listener

/** How a tune-in gets answered: straight to a known host, or via the server's lookup. */
class JoinWithLookup(private val isDirect: Boolean, private val activity: MainActivity) {
    /**
     * Both branches send the same passcode, read at call time. Only the target differs.
     */
    suspend fun run(): Station = if (isDirect) {
        ListenerApi.direct(activity.s.direct, activity.s.passcode)
    } else {
        ListenerApi.resolve(activity.s.server, activity.s.passcode)
    }
}
