package com.zenvovan.fm.listener

// Address lookup for a short-key code; null on failure.
suspend fun joinFirebaseHit(code: String): Pair<String, Long>? =
    runCatching { AddressLookup.fetch(code) }.getOrNull()
