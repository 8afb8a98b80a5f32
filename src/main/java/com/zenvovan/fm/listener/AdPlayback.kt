package com.zenvovan.fm.listener

import android.content.Context
import android.view.SurfaceView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * The ad player: one ExoPlayer looping the station's ads, at the listener's volume unless the
 * ads are muted or ducked (see [PlaybackVolume.adVolume]). Listeners hear (ad index, playing).
 */
object AdPlayback {
    private var player: ExoPlayer? = null
    private var current: List<AdItem> = emptyList()
    private val listeners = mutableListOf<(Int, Boolean) -> Unit>()

    var volume = 1f
        set(v) { field = v; applyVolume() }

    @set:JvmName("updateMuted")
    var muted = true
        set(v) { field = v; applyVolume() }

    var ducked = false
        set(v) { field = v; applyVolume() }

    fun setMuted(m: Boolean) { muted = m }

    private fun applyVolume() { player?.volume = PlaybackVolume.adVolume(muted, volume, ducked) }

    /** Plays [ads] in a loop, reusing the player while the list is unchanged; no ads, no player. */
    fun ensure(ctx: Context, ads: List<AdItem>) {
        if (!AdPlaybackPolicy.shouldKeepPlayer(ads)) return release()
        if (player != null && ads == current) return
        val p = player ?: ExoPlayer.Builder(ctx.applicationContext).build().also {
            player = it
            it.addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) = notifyState()
            })
        }
        current = ads
        p.setMediaItems(ads.map { MediaItem.fromUri(it.url) })
        p.repeatMode = Player.REPEAT_MODE_ALL
        applyVolume()
        p.prepare()
        p.play()
    }

    private fun notifyState() {
        val p = player ?: return
        listeners.toList().forEach { it(p.currentMediaItemIndex, p.isPlaying) }
    }

    fun addStateListener(l: (Int, Boolean) -> Unit) {
        listeners += l
        player?.let { l(it.currentMediaItemIndex, it.isPlaying) }
    }

    fun removeStateListener(l: (Int, Boolean) -> Unit) { listeners -= l }

    fun attachSurface(v: SurfaceView) { player?.setVideoSurfaceView(v) }

    fun clearSurface() { player?.clearVideoSurface() }

    fun release() {
        player?.release()
        player = null
        current = emptyList()
    }
}
