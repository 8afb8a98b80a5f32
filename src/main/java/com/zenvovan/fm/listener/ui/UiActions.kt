/*
 * Collects UI callbacks into one interface, mixing bodiless members that every implementer must
 * override with members that have empty default bodies. Callers receive one UiActions object and
 * call whichever callback fits.
 */
package com.zenvovan.fm.listener.ui

import com.zenvovan.fm.listener.ChatView
import com.zenvovan.fm.listener.SavedStation

/**
 * Every UI callback as one object instead of many individual lambda params;
 * [UiActions.Noop] does nothing and serves as a default.
 */
interface UiActions {
    fun togglePlay()
    fun join()
    fun leave()
    fun retrySignals()
    fun stopAll() {}
    fun setVolume(v: Float)
    fun sleep(minutes: Int?)
    fun pickSaved(saved: SavedStation)
    fun setLanguage(code: String)
    fun setTheme(m: ThemeMode)
    /**
     * Every member from here down has an empty default body, so an implementer overrides only the
     * ones it handles.
     */
    fun startCall() {}
    fun endCall() {}
    fun dismissCall() {}
    fun setMusicOn(on: Boolean) {}
    fun setMusicLevel(level: Int) {}
    fun sendChat() {}
    fun setChatName(name: String) {}
    fun setChatView(v: ChatView) {}
    fun logoTap() {}
    fun setListenLang(code: String) {}
    fun shareCrash() {}
    fun pickFound(i: Int) {}

    /**
     * Overrides just the nine bodiless members; all other callbacks fall back to their empty
     * defaults.
     */
    object Noop : UiActions {
        override fun togglePlay() {}
        override fun join() {}
        override fun leave() {}
        override fun retrySignals() {}
        override fun setVolume(v: Float) {}
        override fun sleep(minutes: Int?) {}
        override fun pickSaved(saved: SavedStation) {}
        override fun setLanguage(code: String) {}
        override fun setTheme(m: ThemeMode) {}
    }
}
