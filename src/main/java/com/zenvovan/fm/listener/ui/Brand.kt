package com.zenvovan.fm.listener.ui

import androidx.compose.ui.graphics.Color

// Flat brand palette: the stable colour identity of the app.
internal object Brand {
    val Night    = Color(0xFF0B1B3A)
    val Navy     = Color(0xFF14295A)
    val Gold     = Color(0xFFF2B705)
    val GoldDeep = Color(0xFF8A6500)
    val Teal     = Color(0xFF14B8A6)
    /**
     * Buy and Sell give trade direction its own green and red, apart from Live.
     */
    val Buy      = Color(0xFF1E9E5A)
    val Sell     = Color(0xFFD93A3A)
    val Live     = Color(0xFFE53935)
    val Paper    = Color(0xFFF7F8FC)
}

/** Cream text at 72% opacity, for labels over dark media. */
internal val Cream72 = Color(0xB8FFF4DC)
