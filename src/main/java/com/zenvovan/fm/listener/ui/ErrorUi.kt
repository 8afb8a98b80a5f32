package com.zenvovan.fm.listener.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Streaming error presentation: an icon plus title and body resource ids. */
private data class ErrorUi(val icon: ImageVector, val title: Int, val body: Int)
