package com.zenvovan.fm.listener

/**
 * Any other throwable, including non-API errors, counts as OFFLINE.
 */
fun Throwable.kind(): ErrorKind = when (this) {
    is ApiError.BadPasscode -> ErrorKind.WRONG_PASSCODE
    is ApiError.Full -> ErrorKind.STATION_FULL
    is ApiError.RateLimited -> ErrorKind.RATE_LIMITED
    else -> ErrorKind.OFFLINE
}
