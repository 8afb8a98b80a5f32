package com.zenvovan.fm.listener.ui

/** App theme preference — drives both the color scheme and the Signals palette. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
