package com.zenvovan.fm.listener

/** A station host found on the LAN: its announced name and its base url. */
data class FoundHost(val name: String, val url: String)
