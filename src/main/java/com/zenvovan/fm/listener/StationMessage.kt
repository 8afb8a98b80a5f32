package com.zenvovan.fm.listener

/** A message the station posts to its listeners. */
data class StationMessage(
    val id: String,
    val from: String,
    val title: String?,
    val text: String,
    val ts: Long,
)
