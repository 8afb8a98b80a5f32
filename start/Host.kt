package com.zenvovan.fm.listener

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Android host's part under Robolectric: what the system does for the app on a device. */
object Host {
    /** Binding to PlaybackService reaches a started service, as Android's bindService would. */
    fun bindPlaybackService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val binder = Robolectric.buildService(PlaybackService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }
}
