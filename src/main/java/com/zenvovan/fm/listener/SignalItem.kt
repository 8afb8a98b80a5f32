package com.zenvovan.fm.listener

/** One trade signal. sl/tp default to null/empty. */
data class SignalItem(
    val id: String,
    val symbol: String,
    val action: String,
    val price: Double?,
    val lang: String,
    val text: String,
    val at: Long,
    val sl: Double? = null,
    val tp: List<Double> = emptyList(),
)
