package com.zenvovan.fm.listener

/** A joined station: where its stream and signals are, and the language it broadcasts in. */
data class Station(
    val stationId: String,
    val name: String,
    val streamUrl: String,
    val signalsUrl: String,
    val broadcastLanguage: String,
)
