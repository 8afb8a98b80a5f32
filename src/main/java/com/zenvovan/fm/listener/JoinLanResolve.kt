package com.zenvovan.fm.listener

/** Resolve [code] through the configured server. */
class JoinLanResolve(private val activity: MainActivity, private val code: String) {
    /**
     * The server is read when run is called, not at construction.
     */
    suspend fun run() = ListenerApi.resolve(activity.s.server, code)
}
