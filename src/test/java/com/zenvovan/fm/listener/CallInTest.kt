package com.zenvovan.fm.listener

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvovan.fm.listener.CallIn.EndReason.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class CallInTest {
    @get:Rule(order = 0)
    val host = Host()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val s get() = rule.activity.s


    /** The microphone: 16 kHz PCM16 arriving in real time, 1 s of speech, then silence. */
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        var fed = 0
        override fun readInByteArray(data: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 32L)
            for (i in 0 until size / 2) {
                val v = if (fed < 32_000 && i / 8 % 2 == 0) 8000 else if (fed < 32_000) -8000 else 0
                data[off + 2 * i] = v.toByte(); data[off + 2 * i + 1] = (v shr 8).toByte()
            }
            fed += size
            return size
        }
    }

    @After
    fun micOff() = ShadowAudioRecord.clearSource()

    @Test
    fun callInRecordsAndSends() {
        waitFor { !s.splash }
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Join").performClick()
        rule.mainClock.autoAdvance = false // the ad waves animate forever
        rule.settle { s.station != null }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(mic)
        rule.onNodeWithText("Call in").performSemanticsAction(SemanticsActions.OnClick)
        rule.settle { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        rule.onNodeWithText("Listen to the intro…").assertExists()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.settle { s.callIn.phase == CallInPhase.RECORDING } // the intro was spoken
        check(rule.activity.controller!!.volume == 0f && AdPlayback.ducked)
        rule.settle { s.callIn.phase == CallInPhase.SENT }
        rule.onNodeWithText("Your question was sent to the station.").assertExists()
        val up = host.box.uploads.single()
        check(up.passcode == "GOLD7Q4K" && String(up.bytes, 0, 4) == "RIFF") { up.headers.toString() }
        check(up.durationMs!! in 400..2500) { up.durationMs.toString() }
        check(rule.activity.controller!!.volume == 1f && !AdPlayback.ducked)
    }

    @Test
    fun releasedDuringTheIntroNeverRecords() {
        val views = mutableListOf<CallInPhase>()
        val call = CallInSession(rule.activity, "en", { views += it.phase }) { _, _ -> views += CallInPhase.SENT }
        call.start()
        call.release() // the listener dismissed the card mid-intro
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf(CallInPhase.INTRO), views)
    }

    /** Feeds a watch 100 ms readings of [amp] (by ms since start) until it ends: (reason, ms). */
    private fun endOf(amp: (Long) -> Int): Pair<CallIn.EndReason, Long> {
        var t = 1_000L
        val w = CallIn.SilenceWatch(now = { t }).also { it.start() }
        while (true) { t += 100; w.onAmplitude(amp(t - 1_000))?.let { return it to t - 1_000 } }
    }

    @Test
    fun silenceWatchEndings() {
        assertEquals(SILENCE to 3_500L, endOf { if (it <= 1_000) 8000 else 0 }) // 2.5 s after the last loud reading
        assertEquals(NO_SPEECH to 10_000L, endOf { 0 })
        assertEquals(NO_SPEECH to 10_000L, endOf { if (it in 2_000..2_100) 8000 else 0 }) // 200 ms is no speech
        assertEquals(NO_SPEECH to 10_000L, endOf { if (it <= 300) 600 else 1500 }) // below 3x the noise floor
        assertEquals(MAX_LENGTH to 30_000L, endOf { -8000 })
    }

    @Test
    fun wavRules() {
        val pcm = ByteArray(96_000) { it.toByte() } // 3 s at 16 kHz
        assertEquals(pcm.copyOf(32_000).toList(), CallIn.trimTrailing(pcm, 16_000, 2_000).toList())
        assertEquals(12_800, CallIn.trimTrailing(pcm.copyOf(32_000), 16_000, 2_000).size) // keeps 400 ms
        assertEquals(24_000, CallIn.trimTrailing(ByteArray(40_001), 16_000, 500).size) // whole samples
        val short = ByteArray(9_600)
        assertSame(short, CallIn.trimTrailing(short, 16_000, 2_000))
        assertSame(pcm, CallIn.trimTrailing(pcm, 16_000, 0))

        val wav = CallIn.pcmWav(ByteArray(10) { it.toByte() }, 8000)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF WAVE fmt  data", listOf(0, 8, 12, 36).joinToString(" ") { String(wav, it, 4) })
        assertEquals(listOf(46, 16, 1, 1, 8000, 16000, 2, 16, 10), listOf(b.getInt(4), b.getInt(16), b.getShort(20).toInt(),
            b.getShort(22).toInt(), b.getInt(24), b.getInt(28), b.getShort(32).toInt(), b.getShort(34).toInt(), b.getInt(40)))
        assertEquals((0 until 10).map { it.toByte() }, wav.drop(44))
    }

    @Test
    fun uploadStatusMapping() {
        assertEquals(CallIn.UploadOk("c1", 3), CallIn.parseUpload(200, """{"ok":true,"id":"c1","position":3}"""))
        assertEquals(1, CallIn.parseUpload(200, """{"ok":true,"id":"c1"}""").position)
        fun err(code: Int, body: String = "{}") = runCatching { CallIn.parseUpload(code, body) }.exceptionOrNull()!!
        assertEquals("too short", (err(200, """{"ok":false,"error":"too short"}""") as CallIn.Rejected).message)
        assertEquals("not accepted", (err(200, """{"id":"c1"}""") as CallIn.Rejected).message)
        assertEquals("Recording is too large", (err(413) as CallIn.Rejected).message)
        assertEquals(listOf(ApiError.BadPasscode::class, ApiError.BadPasscode::class, CallIn.UnsupportedHost::class,
            ApiError.RateLimited::class, ApiError.Network::class), listOf(401, 403, 404, 429, 500).map { err(it)::class })
    }
}
