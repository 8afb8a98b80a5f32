/*
 * Checks what a joined listener sees while playing. One UI test drives the app against Host's box:
 * it publishes a message and a signal, then taps the ad mute control. The other tests call
 * SignalFlash, AdsLogic, PlaybackVolume and ListenerApi directly. The flash rules feed each
 * returned Tracker into the next onPoll call.
 */
package com.zenvovan.fm.listener

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvovan.fm.listener.FlashPhase.*
import com.zenvovan.fm.listener.ui.PlayState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveUpdatesTest {
    @get:Rule(order = 0)
    val host = Host()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val s get() = rule.activity.s


    @Test
    fun whilePlayingFlashMessageAndAds() {
        waitFor { !s.splash }
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Join").performClick()
        rule.mainClock.autoAdvance = false // the ad waves and the flash glow animate forever
        rule.settle { s.station != null }
        host.box.addMessage("GOLD7Q4K", "Desk", "Heads up", "Fed speaks at 14:00")
        rule.onNodeWithText("Play").performClick()
        // A tracker's first sight of a signal only records it, so the signal added below must come
        // after baselining to flash.
        rule.settle { s.playState == PlayState.PLAYING && rule.activity.flashTracker.baselined }

        host.box.addSignal("GOLD7Q4K", "XAUUSD", "BUY", 2402.25, "Gold buy 2402")
        rule.settle { s.flash?.price == 2402.25 }
        rule.onNodeWithText("NEW SIGNAL").assertExists()
        rule.onNodeWithText("@ 2402.25", substring = true).assertExists()

        rule.onNodeWithText("Heads up").assertExists()
        // Only the Dismiss button beside this message's text is clicked.
        rule.onNode(hasContentDescription("Dismiss") and hasAnySibling(hasText("Fed speaks at 14:00"))).performClick()
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Fed speaks at 14:00").assertDoesNotExist()

        rule.onNodeWithText("ADS").assertExists()
        rule.onNodeWithContentDescription("Unmute ads").performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithContentDescription("Mute ads").assertExists()
        // The toggle must also clear the shared AdPlayback.muted flag, not only relabel the
        // button.
        check(!AdPlayback.muted)
    }

    private fun sig(id: String, at: Long) = SignalItem(id, "XAUUSD", "BUY", 1.0, "", "", at)

    @Test
    fun flashRules() {
        val t0 = SignalFlash.Tracker()
        // While not playing, onPoll returns the tracker unchanged and no flash.
        assertEquals(t0 to null, SignalFlash.onPoll(t0, sig("a", 100), playing = false))
        val (t1, f1) = SignalFlash.onPoll(t0, sig("a", 100), true) // first sight only baselines
        assertEquals(SignalFlash.Tracker(true, "a", 100) to null, t1 to f1)
        assertEquals(t1 to null, SignalFlash.onPoll(t1, null, true))
        assertEquals(null, SignalFlash.onPoll(t1, sig("a", 100), true).second) // same id
        // A new id at the same time, 100, still flashes.
        val (t2, f2) = SignalFlash.onPoll(t1, sig("b", 100), true)
        assertEquals("b", f2?.id)
        val (t3, f3) = SignalFlash.onPoll(t2, sig("c", 50), true) // older: no flash, lastAt kept
        assertEquals(SignalFlash.Tracker(true, "c", 100) to null, t3 to f3)
        // no signal at first: baselined, so the first one ever published flashes
        assertEquals("a", SignalFlash.onPoll(SignalFlash.onPoll(t0, null, true).first, sig("a", 1), true).second?.id)

        // Without the flag the phases run FLIP_IN from 0 to 699 ms, PULSE to 5699, then SETTLED to
        // 12699; a negative time or 12700 onward is GONE.
        listOf(-1L to GONE, 0L to FLIP_IN, 699L to FLIP_IN, 700L to PULSE, 5_699L to PULSE, 5_700L to SETTLED,
            12_699L to SETTLED, 12_700L to GONE).forEach { (ms, p) -> assertEquals("$ms", p, SignalFlash.phase(ms, false)) }
        // With the flag true, flip and pulse are skipped: SETTLED from 0 until the same 12700 ms
        // end.
        listOf(0L to SETTLED, 6_000L to SETTLED, 12_700L to GONE).forEach { (ms, p) -> assertEquals("$ms", p, SignalFlash.phase(ms, true)) }
    }

    @Test
    fun adRules() {
        val body = """{"ads":[{"id":"a1","url":"/v1/ads/file/a.wav","kind":"audio"},{"url":"https://cdn.example/b.mp4"},
            {"id":"c","url":"http://cdn.example/c.mp3"},{"id":"d","url":" "},{"id":"a2","url":"/v1/ads/file/a.wav"},"x"]}"""
        val ads = AdsLogic.parse(body, "http://localhost:9", "GOLD7Q4K")
        // a1's relative url is joined to the base and gets the passcode as its query, and b gets
        // its url's hashCode in hex as its id. The parser drops c's plain-http url, d's blank url,
        // a2's repeat of a1's url and the non-object "x".
        assertEquals(listOf(AdItem("a1", "http://localhost:9/v1/ads/file/a.wav?GOLD7Q4K", "audio"),
            AdItem("https://cdn.example/b.mp4".hashCode().toString(16), "https://cdn.example/b.mp4")), ads)
        assertEquals(emptyList<AdItem>(), AdsLogic.parse("<html>", "http://localhost:9", "GOLD7Q4K"))

        // Audio is judged by kind, ignoring case, else by the path's extension before any query; a
        // video kind, no extension or null is not audio.
        assertEquals(listOf(true, true, false, false, false), listOf(AdItem("1", "https://h/v.mp4", "AUDIO"),
            AdItem("2", "https://h/a.MP3?f=x.mp4"), AdItem("3", "https://h/v.mp4", "video"), AdItem("4", "https://h/wav"), null)
            .map { AdsLogic.isAudio(it) })

        assertEquals(ads, AdsLogic.decode(AdsLogic.encode(ads)))
        // This stored array decodes to an empty list, as does null.
        assertEquals(emptyList<AdItem>(), AdsLogic.decode("""[{"id":"a","url":"u"},{"url":"v"}]"""))
        assertEquals(emptyList<AdItem>(), AdsLogic.decode(null))

        // Muted or ducked gives 0; otherwise the level is clamped to 0..1, so 1.7 gives 1 and -0.2
        // gives 0.
        assertEquals(listOf(0f, 0f, 0.8f, 1f, 0f), listOf(PlaybackVolume.adVolume(true, 0.8f),
            PlaybackVolume.adVolume(false, 0.8f, ducked = true), PlaybackVolume.adVolume(false, 0.8f),
            PlaybackVolume.adVolume(false, 1.7f), PlaybackVolume.adVolume(false, -0.2f)))
    }

    @Test
    fun messageRules() {
        val body = """{"messages":[{"":11,"from":"Desk","title":"Hi","text":"Open at 9"},{"":12,"title":" ","text":"Bye"},
            {"":13,"from":"Desk"},{"from":"X","text":"no id"},"x"]}"""
        // Each kept message takes its blank-keyed number as both id and time; a blank title
        // becomes null and a missing sender an empty string. Entries with no text or no id, and
        // non-objects, are dropped.
        assertEquals(listOf(StationMessage("11", "Desk", "Hi", "Open at 9", 11), StationMessage("12", "", null, "Bye", 12)),
            ListenerApi.parseMessages(body))
        assertEquals(emptyList<StationMessage>(), ListenerApi.parseMessages("oops"))
    }
}
