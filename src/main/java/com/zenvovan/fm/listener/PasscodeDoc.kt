package com.zenvovan.fm.listener

/** A resolved passcode: the host and the station brand it maps to. */
data class PasscodeDoc(
    val enabled: Boolean, val hostId: String, val brand: StationBrand,
    val languages: List<String>, val hostAddress: String?, val hostHint: String?,
)
