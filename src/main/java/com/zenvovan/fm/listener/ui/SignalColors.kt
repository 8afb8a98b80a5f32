package com.zenvovan.fm.listener.ui

import androidx.compose.ui.graphics.Color

/**
 * Semantic "signal" colors that Material3 has no slot for, provided through
 * [LocalSignalColors] so they follow the resolved light/dark theme.
 * On-colors aren't included (these pair with plain Text, not filled chips).
 */
data class SignalColors(
    val buy: Color,
    val sell: Color,
    val neutral: Color,
    val live: Color,
)
