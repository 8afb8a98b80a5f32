/*
 * Checks the stored-settings and branding rules: the app language, each station's remembered
 * broadcast language, language filtering and picking, brand titles and colour schemes, and
 * CrashLog. Every Prefs wraps one "rules" preferences file in the Robolectric application. The
 * crash test replaces the default uncaught-exception handler and restores it in finally.
 */
package com.zenvovan.fm.listener

import android.content.Context
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvovan.fm.listener.ui.branded
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs() = Prefs(app.getSharedPreferences("rules", Context.MODE_PRIVATE))

    @Test
    fun uiLanguageIsEnHiOrUrElseEnglish() {
        assertEquals(listOf("en", "hi", "ur"), listOf("en", "hi", "ur").map(UiLanguage::of))
        // Only the exact lower-case codes are kept, so "UR", a blank code and null fall back to
        // "en".
        assertEquals(listOf("en", "en", "en", "en"), listOf("fr", "", "UR", null).map(UiLanguage::of))
        val p = prefs()
        p.language = "de" // a stored unknown code reads back as English
        assertEquals("en", p.language)
    }

    @Test
    fun broadcastLanguageRememberedPerStation() {
        // The key joins the server and the trimmed passcode with a bar.
        assertEquals("direct:http://localhost:1|GOLD7Q4K", StationLangs.key("direct:http://localhost:1", " GOLD7Q4K "))
        val m = mapOf("a|1" to "hi", "b|2" to "")
        assertEquals(m, StationLangs.decode(StationLangs.encode(m)))
        assertEquals(emptyMap<String, String>(), StationLangs.decode(null))
        // Missing or malformed stored text decodes to an empty map instead of throwing.
        assertEquals(emptyMap<String, String>(), StationLangs.decode("[not a map"))
        val p = prefs()
        p.setStationLang("a|1", "hi")
        p.setStationLang("b|2", "ur")
        // A second write to the same key replaces the first, and a key never written reads null.
        p.setStationLang("a|1", "en")
        assertEquals(listOf("en", "ur", null), listOf("a|1", "b|2", "c|3").map(p::stationLang))
    }

    @Test
    fun offeredLanguagesFilteredByBrandThenPicked() {
        // the blank ALL_LANGS keeps none of the box's codes: the station's (blank) language stands in
        assertEquals(listOf(""), ListenerApi.parseLanguages("""{"languages":[{"code":"en"},{"code":"hi"}]}""", "en"))
        assertEquals(listOf(""), ListenerApi.parseLanguages("garbage", "hi"))
        assertEquals(listOf("en", "fr"), BrandLogic.allowedLangs(listOf("en", "fr"), null))
        assertEquals(listOf("fr"), BrandLogic.allowedLangs(listOf("en", "fr"), listOf("de", "fr")))
        // When the brand's list shares nothing with the box's list, the brand's first entry is
        // returned; an empty brand list yields none, and null applies no filter.
        assertEquals(listOf("de"), BrandLogic.allowedLangs(listOf("en", "fr"), listOf("de", "hi")))
        assertEquals(emptyList<String>(), BrandLogic.allowedLangs(listOf("en"), emptyList()))
        assertEquals(listOf("", "", ""), BroadcastLangs.choices(listOf("")))
        assertEquals(listOf("en"), BroadcastLangs.choices(listOf("hi")))
        // The preferred code wins when offered; with no preference the first offered code is
        // returned.
        assertEquals("hi", ListenerApi.pickLang(listOf("en", "hi"), "hi"))
        assertEquals("", ListenerApi.pickLang(listOf("en", ""), "ur"))
        assertEquals("en", ListenerApi.pickLang(listOf("en", "hi"), null))
        assertEquals("", ListenerApi.pickLang(emptyList(), null))
    }

    @Test
    fun brandSetsTitleAndColours() {
        val b = StationBrand("Gold Desk FM", null, 0xFFFFFFFF, 0xFF0B1F3A)
        assertEquals("Gold Desk FM", BrandLogic.title(b, "Station"))
        // A blank name falls back to the default, as does a null brand; with no default the title
        // is null.
        assertEquals("Station", BrandLogic.title(b.copy(name = " "), "Station"))
        assertEquals("Station", BrandLogic.title(null, "Station"))
        assertNull(BrandLogic.title(null, null))
        val base = lightColorScheme()
        // A null brand, or one with no colours, returns the same scheme object.
        assertSame(base, branded(base, null))
        assertSame(base, branded(base, StationBrand(null, null, null, null)))
        val c = branded(base, b)
        assertEquals(listOf(Color.White, Color.Black, Color(0xFF0B1F3A), Color.White),
            listOf(c.primary, c.onPrimary, c.secondary, c.onSecondary))
        val only = branded(base, StationBrand(null, null, 0xFF0B1F3A, null))
        // Setting only the primary colour leaves secondary and primaryContainer as in the base
        // scheme.
        assertEquals(listOf(Color(0xFF0B1F3A), Color.White, base.secondary, base.primaryContainer),
            listOf(only.primary, only.onPrimary, only.secondary, only.primaryContainer))
        // A '#' with six hex digits gains an opaque alpha byte, eight digits are taken as given,
        // and five digits or non-hex text give null.
        assertEquals(listOf(0xFFC9A227, 0x80112233, null, null),
            listOf("#C9A227", "80112233", "#12345", "zzzzzz").map(FirebaseLookup::parseColor))
    }

    @Test
    fun crashLogFormatsAppendsBoundedAndChains() {
        val e = IllegalStateException("tuner boom")
        val entry = CrashLog.format(e, "main", "0.8.0", "15", "Google Pixel", 0L)
        assertTrue(entry.startsWith("=== 1970-01-01T00:00:00Z | app 0.8.0 | Android 15 | Google Pixel | thread main\n" +
            "java.lang.IllegalStateException: tuner boom\n\tat "))
        // The parent folders do not exist yet, so append must create them.
        val f = File(app.cacheDir, "new/dir/crash.log")
        CrashLog.append(f, "one\n")
        CrashLog.append(f, "two\n")
        assertEquals("one\ntwo\n", f.readText())
        // Adding the six characters to the existing eight would make fourteen, so the oldest four,
        // "one\n", are dropped to fit ten.
        CrashLog.append(f, "three\n", max = 10) // the oldest text goes
        assertEquals("two\nthree\n", f.readText())

        val old = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val seen = mutableListOf<Throwable>()
            Thread.setDefaultUncaughtExceptionHandler { _, t -> seen += t }
            // install wraps the current handler, here the recording one, so each crash is logged
            // and then passed on to it.
            CrashLog.install(app)
            val h = Thread.getDefaultUncaughtExceptionHandler()!!
            CrashLog.install(app) // twice: still the same handler
            assertSame(h, Thread.getDefaultUncaughtExceptionHandler())
            assertFalse(CrashLog.exists(app))
            h.uncaughtException(Thread.currentThread(), e)
            assertEquals(listOf<Throwable>(e), seen) // the earlier handler still runs
            assertTrue(CrashLog.read(app).contains("thread ${Thread.currentThread().name}\njava.lang.IllegalStateException: tuner boom"))
            CrashLog.clear(app)
            assertFalse(CrashLog.exists(app))
        } finally {
            // The earlier handler is restored so this test's handlers do not outlive it.
            Thread.setDefaultUncaughtExceptionHandler(old)
        }
    }
}
