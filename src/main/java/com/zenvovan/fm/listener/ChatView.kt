package com.zenvovan.fm.listener

enum class ChatView {
    /** Group chat view. */
    GROUP,
    /** Private thread view. */
    PRIVATE,
}
