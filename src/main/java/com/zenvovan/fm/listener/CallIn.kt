/*
 * Supports recording and sending a spoken call-in question. It holds the recording limits for 16
 * kHz, 16-bit mono audio, the spoken intro in Hindi, Urdu or English, the upload address, and the
 * mapping of upload responses to a result or a typed error. peakAmplitude measures each audio
 * buffer, and SilenceWatch.onAmplitude turns those measurements into a reason to stop.
 * trimTrailing then cuts the audio and pcmWav wraps it in a WAV header.
 */
package com.zenvovan.fm.listener

import java.io.ByteArrayOutputStream
import org.json.JSONObject

object CallIn {
    /**
     * Every size calculation assumes 2 bytes per sample, so this rate gives 32000 bytes per
     * second.
     */
    const val SAMPLE_RATE = 16000
    const val MAX_RECORD_MS = 30_000L
    const val TRAILING_SILENCE_MS = 2500L
    const val MIN_RECORD_MS = 400L
    const val SILENCE_AMPLITUDE = 500
    const val NO_SPEECH_MS = 10_000L
    const val SPEECH_START_MS = 250L
    const val AUTO_CLOSE_SENT_MS = 1800L
    const val AUTO_CLOSE_ERROR_MS = 3500L
    const val MAX_BYTES = 1_200_000

    class UnsupportedHost : ApiError("This Host does not support call-in yet")
    class Rejected(msg: String) : ApiError(msg)
    data class UploadOk(val id: String, val position: Int)

    /** Broadcast-facing speech uses the listener's UI language when it is a known language, else the listening language. */
    fun speakLang(uiLanguage: String?, listenLang: String): String {
        /**
         * A null or unknown UI language falls back to listenLang, and both choices pass through
         * broadcastLang.
         */
        val ui = uiLanguage?.takeIf { it in ListenerApi.ALL_LANGS } ?: listenLang
        return ListenerApi.broadcastLang(ui)
    }

    fun introText(lang: String): String {
        // Only the codes "hi" and "ur" get their own text, and every other result gets English.
        return when (ListenerApi.broadcastLang(lang)) {
            "hi" ->
                "नोरा हार्बर वेव ब्रॉडकास्टिंग से बात कर रही हूँ। बीप के बाद अपना सवाल पूछें। जैसे ही आप बोलना बंद करेंगे, सवाल अपने आप भेज दिया जाएगा।"
            "ur" ->
                "نورا ہاربر ویو براڈکاسٹنگ سے بات کر رہی ہوں۔ بیپ کے بعد اپنا سوال پوچھیں۔ جیسے ہی آپ بولنا بند کریں گے، سوال خود بھیج دیا جائے گا۔"
            else ->
                "Nora here from Harbor Wave Broadcasting. Please ask your question after the beep. When you stop speaking, it is sent by itself."
        }
    }

    const val INTRO_EN =
        "Nora here from Harbor Wave Broadcasting. Please ask your question after the beep. When you stop speaking, it is sent by itself."
    const val INTRO_HI =
        "नोरा हार्बर वेव ब्रॉडकास्टिंग से बात कर रही हूँ। बीप के बाद अपना सवाल पूछें। जैसे ही आप बोलना बंद करेंगे, सवाल अपने आप भेज दिया जाएगा।"
    const val INTRO_UR =
        "نورا ہاربر ویو براڈکاسٹنگ سے بات کر رہی ہوں۔ بیپ کے بعد اپنا سوال پوچھیں۔ جیسے ہی آپ بولنا بند کریں گے، سوال خود بھیج دیا جائے گا۔"

    fun uploadUrl(st: Station): String =
        st.signalsUrl.substringBefore("/v1/signals") + "/v1/call-in"

    /** 401/403/404/413/429 → typed errors. */
    fun parseUpload(code: Int, body: String): UploadOk = when (code) {
        200 -> {
            val obj = JSONObject(body)
            // A 200 response can still be a rejection when "ok" is false or missing. A missing
            // "id" makes getString throw, and "position" defaults to 1.
            if (!obj.optBoolean("ok", false)) throw Rejected(obj.optString("error", "not accepted"))
            UploadOk(
                id = obj.getString("id"),
                position = obj.optInt("position", 1),
            )
        }
        401, 403 -> throw ApiError.BadPasscode()
        404 -> throw UnsupportedHost()
        413 -> throw Rejected("Recording is too large")
        429 -> throw ApiError.RateLimited()
        else -> throw ApiError.Network("Server error $code")
    }

    fun pcmWav(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        // The 44 extra bytes hold the header for one channel of 16-bit PCM (format 1), with block
        // align 2 and a byte rate of sampleRate*2.
        val out = ByteArrayOutputStream(pcm.size + 44)
        fun str(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        fun u16(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }
        // The value is written little-endian, and ushr keeps negative values from sign-extending
        // into the high half.
        fun u32(v: Int) { u16(v and 0xffff); u16((v ushr 16) and 0xffff) }
        // The RIFF size is the total length minus the 8 bytes of "RIFF" and this field, which is
        // 36 + data.
        str("RIFF"); u32(36 + pcm.size); str("WAVE"); str("fmt "); u32(16)
        u16(1); u16(1); u32(sampleRate); u32(sampleRate * 2); u16(2); u16(16)
        str("data"); u32(pcm.size); out.write(pcm)
        return out.toByteArray()
    }

    fun trimTrailing(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE, ms: Long): ByteArray {
        if (ms <= 0) return pcm
        // 2500 ms at 16000 Hz gives 80000 bytes, and clearing the low bit keeps the cut on a
        // sample boundary.
        val cut = ((sampleRate.toLong() * 2 * ms) / 1000).toInt() and 1.inv()
        // The kept audio never drops below MIN_RECORD_MS, which is 12800 bytes. A 50000-byte
        // recording minus 80000 keeps 12800, and input shorter than that is returned unchanged.
        val keep = maxOf(((sampleRate.toLong() * 2 * MIN_RECORD_MS) / 1000).toInt(), pcm.size - cut) and 1.inv()
        return if (keep >= pcm.size) pcm else pcm.copyOf(keep)
    }

    fun durationMs(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): Long {
        val bytesPerSec = sampleRate * 2
        // The result is truncated by integer division, so 48000 bytes gives 1500 ms.
        return if (bytesPerSec <= 0) 0 else (pcm.size.toLong() * 1000L) / bytesPerSec
    }

    fun peakAmplitude(buf: ByteArray, n: Int): Int {
        var peak = 0
        var i = 0
        // Reads little-endian sample pairs up to n, and an odd final byte is ignored.
        while (i + 1 < n) {
            val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)
            // Converts to signed 16-bit. The abs of -32768 is 32768, so the peak is between 0 and
            // 32768.
            val v = if (s < 32768) s else s - 65536
            val a = kotlin.math.abs(v)
            if (a > peak) peak = a
            i += 2
        }
        return peak
    }

    /**
     * onAmplitude returns only SILENCE, MAX_LENGTH or NO_SPEECH, never USER.
     */
    enum class EndReason { SILENCE, MAX_LENGTH, USER, NO_SPEECH }

    class SilenceWatch(
        private val trailingMs: Long = TRAILING_SILENCE_MS,
        private val maxRecordMs: Long = MAX_RECORD_MS,
        private val threshold: Int = SILENCE_AMPLITUDE,
        private val now: () -> Long = { System.currentTimeMillis() },
        private val noSpeechMs: Long = NO_SPEECH_MS,
        private val speechStartMs: Long = SPEECH_START_MS,
    ) {
        // Zero means the watch has not started, and onAmplitude then calls start() itself.
        private var start = 0L
        private var lastLoud = 0L
        private var lastT = 0L
        var speaking = false
            private set
        // Counts total time above level(), not time in a single stretch.
        private var loudMs = 0L
        // Int.MAX_VALUE means no noise-floor reading has been taken yet.
        private var floor = Int.MAX_VALUE

        fun start() {
            start = now()
            lastLoud = start
            lastT = start
        }

        /** Loudness threshold, raised above the noise floor measured during the first 300 ms. */
        fun level(): Int =
            if (floor == Int.MAX_VALUE) threshold else maxOf(threshold, minOf(floor * 3, 2000))

        fun onAmplitude(amplitude: Int): EndReason? {
            if (start == 0L) start()
            val t = now()
            val a = kotlin.math.abs(amplitude)
            val dt = (t - lastT).coerceAtLeast(0L)
            lastT = t
            // The quietest reading before speech in the first 300 ms becomes the floor. A floor of
            // 200 gives level 600, and a floor of 900 is capped at 2000.
            if (t - start <= 300 && !speaking) floor = minOf(floor, a.coerceAtLeast(1))
            if (a >= level()) {
                lastLoud = t
                // Adds at least 1 ms, so equal timestamps still count. Loud readings 100 ms apart
                // reach 250 on the third and set speaking.
                loudMs += dt.coerceAtLeast(1L)
                if (loudMs >= speechStartMs) speaking = true
            }
            // The length limit is checked first, so it wins when silence ends at the same moment.
            if (t - start >= maxRecordMs) return EndReason.MAX_LENGTH
            // With lastLoud at 5000 ms and t at 7500 ms, this returns SILENCE.
            if (speaking && t - lastLoud >= trailingMs) return EndReason.SILENCE
            if (!speaking && t - start >= noSpeechMs) return EndReason.NO_SPEECH
            return null
        }
    }
}
