package com.zenvovan.fm.listener.ui

/** Connection/access state of the chat room. */
enum class ChatStatus { LOADING, OK, UNSUPPORTED, REMOVED, OFFLINE }
