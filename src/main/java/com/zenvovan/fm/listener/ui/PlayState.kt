/*
 * Playback states that the UI shows for the stream.
 */
package com.zenvovan.fm.listener.ui

enum class PlayState { IDLE, CONNECTING, PLAYING }
