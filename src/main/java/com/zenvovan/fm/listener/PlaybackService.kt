package com.zenvovan.fm.listener

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Background-playback service. MediaSessionService hosts an ExoPlayer and keeps it
 * alive when the app backgrounds.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Install the crash-log handler for this service's process too.
        CrashLog.install(this)
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)   // pause when headphones unplug
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released as well as the session, because releasing the session alone
        // leaves the ExoPlayer it was built with allocated.
        session?.run { player.release(); release() }
        // Cleared so onGetSession returns null rather than a released session.
        session = null
        super.onDestroy()
    }
}
