package com.zenvovan.fm.listener

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.zenvovan.fm.stubs.BoxStub
import com.zenvovan.fm.stubs.FirestoreStub
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The Android host's part under Robolectric, before MainActivity starts: the stand-ins run on
 * this machine, the app's settings point at them, and binding to PlaybackService reaches a
 * created service, as Android's bindService would.
 */
class Host : ExternalResource() {
    lateinit var box: BoxStub
    lateinit var firestore: FirestoreStub
    private var service: ServiceController<PlaybackService>? = null

    public override fun before() {
        box = BoxStub().start()
        firestore = FirestoreStub(vars = mapOf("BOX" to box.url, "BOX_PORT" to box.port)).start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("arz", Context.MODE_PRIVATE).edit()
            .putString("server", box.url).putString("fsbase", firestore.url).putString("fbkey", "local").commit()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val binder = Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    public override fun after() {
        service?.destroy() // releases its MediaSession, whose id the next test's service reuses
        box.stop()
        firestore.stop()
    }
}
