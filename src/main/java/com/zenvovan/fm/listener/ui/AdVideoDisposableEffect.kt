package com.zenvovan.fm.listener.ui

import androidx.compose.runtime.DisposableEffectResult

import com.zenvovan.fm.listener.AdPlayback

/** Ad video cleanup: the AdPlayback state listener is removed and the
 *  surface cleared on exit. */
private class AdVideoDisposableEffect(private val l: (Int, Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Removal needs the same lambda instance, which is why it is held as l.
        AdPlayback.removeStateListener(l)
        AdPlayback.clearSurface()
    }
}
