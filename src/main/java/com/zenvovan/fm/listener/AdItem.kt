package com.zenvovan.fm.listener

/** One ad creative; [kind] is "audio", "video" or "" (then told by the url). */
data class AdItem(val id: String, val url: String, val kind: String = "")
