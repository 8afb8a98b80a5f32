/*
 * Opens a direct station connection to the given URL, using the join code.
 */
package com.zenvovan.fm.listener

private suspend fun joinInternetStation(
    url: String,
    code: String
): Station? = ListenerApi.direct(url, code)
