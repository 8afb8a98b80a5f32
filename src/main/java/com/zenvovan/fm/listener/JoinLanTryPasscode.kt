package com.zenvovan.fm.listener

/** Try [code] against each of the found [hosts]. */
class JoinLanTryPasscode(private val hosts: List<FoundHost>, private val code: String) {
    /**
     * Hosts are fixed at construction, so hosts found later are not tried.
     */
    suspend fun run() = Discovery.tryPasscode(hosts, code)
}
