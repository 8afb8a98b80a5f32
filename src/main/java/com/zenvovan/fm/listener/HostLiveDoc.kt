package com.zenvovan.fm.listener

/** The hostLive doc: the host's announced [addresses], public address and port. */
data class HostLiveDoc(
    val addresses: List<String>,
    val publicAddress: String?,
    val port: Int?,
)
