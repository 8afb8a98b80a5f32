package com.zenvovan.fm.listener.ui

/** The five top-level destinations. */
enum class Tab {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries.
     */
    LISTEN, SIGNALS, CHAT, STATIONS, SETTINGS,
}
