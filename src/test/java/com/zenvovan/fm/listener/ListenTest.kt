package com.zenvovan.fm.listener

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvovan.fm.listener.SignalsOnly.Tap
import com.zenvovan.fm.listener.ui.PlayState
import com.zenvovan.fm.stubs.BoxStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ListenTest {
    @get:Rule(order = 0)
    val host = Host()

    // Before launch: the device's animations off (the playing ad's wave bars would keep Compose
    // busy for ever) and the listener's saved music level of 80%.
    @get:Rule(order = 1)
    val device = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            animationsOff()
            app.getSharedPreferences("arz", Context.MODE_PRIVATE).edit().putInt("musicLevel", 80).commit()
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private val s get() = rule.activity.s

    // Joined, the box's music options known and the controller bound to PlaybackService.
    private fun joined() = waitFor { s.station != null && s.musicLevelOk && rule.activity.controller != null }

    @Test
    fun joinThenPlayStreamsLiveWithLangPasscodeAndMusic() {
        waitFor { !s.splash }
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Join").performClick()
        joined()
        rule.onNodeWithText("OFF AIR").assertExists()
        rule.onNodeWithText("Play").performClick()
        waitFor { s.playState == PlayState.PLAYING && rule.onAllNodesWithText("LIVE").fetchSemanticsNodes().isNotEmpty() }
        // The listening language is always "" (broadcastLang's blank list); the passcode is the bare item.
        assertEquals(listOf(BoxStub.LiveRequest("", "GOLD7Q4K", "80")), host.box.liveRequests)
    }

    @Test
    fun sleepTimerCountsDownThenStopsPlayback() {
        waitFor { !s.splash }
        rule.runOnUiThread { s.internetUrl = host.box.url; s.passcode = "GOLD7Q4K"; rule.activity.join() }
        joined()
        rule.onNodeWithText("15 min").performScrollTo().performClick()
        assertEquals(900L, s.sleepLeftSec)
        // Run the timer down to its last seconds, then play: the stand-in's stream lasts 60 s and
        // under Robolectric the player consumes it at once, so it is kept short of its stall.
        while (s.sleepLeftSec!! > 5) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithText("Play").performScrollTo().performClick()
        waitFor(stepMs = 20) { s.playState == PlayState.PLAYING }
        waitFor(stepMs = 20) { s.sleepLeftSec == null }
        val c = rule.activity.controller!!
        assertEquals(PlayState.IDLE, s.playState)
        assertEquals(Player.STATE_IDLE, c.playbackState) // stopped, not ended
        assertNull(c.playerError)
        rule.onNodeWithText("OFF AIR").assertExists()
    }

    @Test
    fun tapPlaysIdleElseSwitchesMusicWhenSupportedElseStops() {
        for (only in listOf(true, false)) for (ok in listOf(true, false))
            assertEquals(Tap.PLAY, SignalsOnly.onTap(PlayState.IDLE, only, ok))
        for (state in listOf(PlayState.CONNECTING, PlayState.PLAYING)) {
            assertEquals(Tap.MUSIC_ON, SignalsOnly.onTap(state, true, false))
            assertEquals(Tap.MUSIC_OFF, SignalsOnly.onTap(state, false, true))
            assertEquals(Tap.STOP, SignalsOnly.onTap(state, false, false))
        }
    }

    @Test
    fun musicMixNormalizesParamsAndFoldsIntoStreamUri() {
        // Clamped to 0..150, then half up to a 10% notch.
        assertEquals(listOf(0, 0, 100, 110, 150), listOf(-5, 4, 104, 105, 200).map(MusicMix::normalize))
        assertEquals(0, MusicMix.param(false, 80, true)) // music off: always 0
        assertEquals(80, MusicMix.param(true, 76, true))
        assertEquals(150, MusicMix.param(true, 999, true))
        assertNull(MusicMix.param(true, 104, true)) // 100%: the default URL
        assertNull(MusicMix.param(true, 80, false)) // level unsupported
        assertEquals("h/live?lang=&CODE&music=120", MusicMix.streamUri("h/live?lang=&CODE&music=80", 120))
        assertEquals("h/live?music=0", MusicMix.streamUri("h/live", 0))
        assertEquals("h/live", MusicMix.streamUri("h/live?music=80", null))
        assertEquals("h/live?a=1", MusicMix.streamUri("h/live?&music&a=1&", null))
    }
}
