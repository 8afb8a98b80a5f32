package com.zenvovan.fm.listener

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-air call-in: TTS intro → beep → record mono PCM16 → WAV.
 * Capture ends on user hang-up, on silence or at the PCM size cap.
 */
class CallInSession(
    private val ctx: Context,
    private val lang: String,
    private val onView: (CallInView) -> Unit,
    private val onFinished: (wavBytes: ByteArray, durationMs: Long) -> Unit,
) {
    private val intro: String = CallIn.introText(lang)
    // Ensures only one of onFinished / the error view is ever delivered.
    private val done = AtomicBoolean(false)
    @Volatile private var stopUser = false
    @Volatile private var released = false
    private var recordThread: Thread? = null
    private var tts: TextToSpeech? = null
    fun start() {
        onView(CallInView(CallInPhase.INTRO, intro))
        val locale = when (lang) {
            "ur" -> Locale.forLanguageTag("ur")
            "hi" -> Locale.forLanguageTag("hi-IN")
            else -> Locale.US
        }
        tts = TextToSpeech(ctx) { status ->
            if (status != TextToSpeech.SUCCESS) {
                // No usable TTS engine — skip the intro and record straight away.
                beginRecord()
                return@TextToSpeech
            }
            // Locale may not be installed on this device — ignore failures.
            runCatching { tts?.language = locale }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = beginRecord()
                @Deprecated("deprecated in API")
                override fun onError(utteranceId: String?) = beginRecord()
            })
            val r = tts?.speak(intro, TextToSpeech.QUEUE_FLUSH, null, "callin-intro")
            if (r != TextToSpeech.SUCCESS) beginRecord()
        }
        // Watchdog: start recording after 12 s even if TTS never calls back.
        Thread({
            // An interrupt only cuts the wait short; recording is still requested, and the guard
            // in beginRecord ignores it if capture already began.
            try { Thread.sleep(12_000) } catch (_: InterruptedException) {}
            beginRecord()
        }, "arz-callin-tts").apply { isDaemon = true }.start()
    }

    fun endByUser() { stopUser = true }

    /** Stops capture and always stops and shuts down TTS, even mid-intro; a capture not yet begun
     *  never begins. */
    fun release() {
        // The capture loop ends and keeps what it has, so onFinished can still be delivered after
        // release.
        stopUser = true
        released = true
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
    }

    @Synchronized
    private fun beginRecord() {
        // Called from the TTS callbacks, after a failed speak, after a failed engine init, and by
        // the watchdog. The lock and this check mean only the first call starts capture; later
        // calls, or calls after a failure or a release, do nothing.
        if (recordThread != null || done.get() || released) return
        onView(CallInView(CallInPhase.RECORDING, intro))
        recordThread = Thread({ capture() }, "arz-callin-rec").also { it.start() }
    }

    private fun capture() {
        val rate = CallIn.SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { fail(); return }
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, (minBuf * 2).coerceAtLeast(4096))
        } catch (e: SecurityException) { fail(); return }
        // Recorder could not be initialized — release it and report the mic error.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); fail(); return }
        val pcm = ByteArrayOutputStream()
        // At least 1024 bytes, which is 512 samples or 32 ms at 16 kHz mono.
        val chunk = ByteArray(minBuf.coerceAtLeast(1024))
        val silence = CallIn.SilenceWatch()
        // Cue tone before recording starts.
        runCatching {
            val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 180)
            // Wait past the 180 ms tone so it plays out before release, and the mic only starts
            // after the beep.
            Thread.sleep(220)
            tg.release()
        }
        // Elapsed time counts from after the beep.
        val start = System.currentTimeMillis()
        silence.start()
        var end: CallIn.EndReason? = null
        // Any failure while recording just ends the capture with what was collected.
        try {
            rec.startRecording()
            // Upper bound on raw PCM bytes.
            while (!stopUser && pcm.size() < 1_199_956) {
                val n = rec.read(chunk, 0, chunk.size)
                // Zero is skipped; an error code ends the capture with what was collected.
                if (n < 0) break
                if (n == 0) continue
                pcm.write(chunk, 0, n)
                val elapsed = System.currentTimeMillis() - start
                onView(CallInView(CallInPhase.RECORDING, intro, elapsedMs = elapsed))
                // A null result means keep recording; any end reason stops the loop.
                end = silence.onAmplitude(CallIn.peakAmplitude(chunk, n)) ?: continue
                break
            }
        } catch (_: Throwable) {}
        runCatching { rec.stop() }
        rec.release()
        // Nobody spoke: end the call with an error instead of sending silence.
        if (end == CallIn.EndReason.NO_SPEECH && !stopUser) { fail("no-speech"); return }
        // Trim the trailing audio; a silence stop passes 2000 ms to trimTrailing.
        val trimmed = CallIn.trimTrailing(pcm.toByteArray(), rate,
            if (end == CallIn.EndReason.SILENCE) 2000L else 0L)
        val durMs = CallIn.durationMs(trimmed, rate)
        // 400 ms is 12,800 PCM bytes at this rate.
        if (durMs < CallIn.MIN_RECORD_MS) { fail("too-short"); return }
        val wav = CallIn.pcmWav(trimmed, rate)
        // If fail() already ran, the recording is dropped.
        if (done.compareAndSet(false, true)) onFinished(wav, durMs)
    }

    private fun fail(msg: String = "mic") {
        if (done.compareAndSet(false, true)) onView(CallInView(CallInPhase.ERROR, intro, message = msg))
    }
}
