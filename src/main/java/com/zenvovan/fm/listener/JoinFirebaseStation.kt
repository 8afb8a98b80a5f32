/*
 * Opens a direct station connection to the address in hit, using the join code.
 */
package com.zenvovan.fm.listener

suspend fun joinFirebaseStation(
    hit: Pair<String, Long>,
    code: String
): Station? = ListenerApi.direct(hit.first, code)
