package com.zenvovan.fm.listener

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvovan.fm.listener.ui.ThemeMode
import com.zenvovan.fm.stubs.BoxStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StationsSettingsTest {
    /**
     * Order 0, so `host.box.url` already exists when the device rule builds the saved station's
     * address from it.
     */
    @get:Rule(order = 0)
    val host = Host()

    /** The device before launch: animations off (the ad equalizer runs while ads play), no crash
     *  handler left from an earlier test's app, one station saved earlier. */
    @get:Rule(order = 1)
    val device = object : ExternalResource() {
        // Holds the default handler found before launch, so `after` can put it back for later test
        // classes.
        var old: Thread.UncaughtExceptionHandler? = null
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            animationsOff()
            old = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(null)
            // Uses the same "arz" preferences file that Host fills with the server settings. The
            // saved address has the form "direct:" plus the box URL, which is also what
            // `StationLangs.key` is given in the broadcast-language test.
            Prefs(app.getSharedPreferences("arz", Context.MODE_PRIVATE)).saved =
                listOf(SavedStation("ZenvoVan Crypto", "ZV7K2M8H3Q9TRW", "direct:${host.box.url}"))
        }
        override fun after() = Thread.setDefaultUncaughtExceptionHandler(old)
    }

    /**
     * Order 2, so MainActivity launches only after both setups above have run.
     */
    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every read reaches the current activity, including the new one after
     * `relaunch`.
     */
    private val s get() = rule.activity.s

    /**
     * The splash is dismissed on the looper's clock, so it ends only as `waitFor` advances that
     * clock.
     */
    private fun start() { waitFor { !s.splash }; rule.waitForIdle() }
    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Scrolls first, because a Settings row may be off screen and the click would otherwise miss
     * it.
     */
    private fun pick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick() // a Settings row
    /**
     * Comparing left edges shows the layout direction: tabs in reading order sit left to right in
     * English and Hindi, and right to left in Urdu.
     */
    private fun left(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().left
    /**
     * The activity is recreated but prefs persist, so anything read after this must have been
     * stored.
     */
    private fun relaunch() { rule.activityRule.scenario.recreate(); start() }

    private fun joinGold() {
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Join").performClick()
        waitFor { s.station?.name == "Gold Desk FM" }
    }

    @Test
    fun stationsListReconnectsAndLeaves() {
        start()
        joinGold()
        tab("Stations")
        // newest first, the joined one marked
        assertTrue(rule.onNode(hasText("Gold Desk FM") and hasText("Current")).getUnclippedBoundsInRoot().top <
            rule.onNodeWithText("ZenvoVan Crypto").getUnclippedBoundsInRoot().top)
        // Clicking the saved row reconnects to that station. The next assertion shows it then
        // moves ahead of GOLD7Q4K in the newest-first list.
        rule.onNode(hasText("ZenvoVan Crypto") and hasClickAction()).performClick()
        waitFor { s.station?.name == "ZenvoVan Crypto" }
        assertEquals(listOf("ZV7K2M8H3Q9TRW", "GOLD7Q4K"), s.saved.map { it.passcode })
        tab("Stations")
        rule.onNode(hasText("ZenvoVan Crypto") and hasText("Current")).assertExists()
        rule.onNodeWithText("Leave station").performClick()
        rule.waitForIdle()
        // Leaving clears the station, and the screen falls back to the join form.
        assertEquals(null, s.station)
        rule.onNodeWithText("Join a station").assertExists()
    }

    @Test
    fun themeAndUiLanguageSwitchStringsAndDirection() {
        start()
        rule.onNodeWithContentDescription("Settings").performClick()
        assertTrue(left("Listen") < left("Stations"))
        pick("Dark")
        pick("हिन्दी")
        // Two nodes carry the translated Settings label once Hindi is picked.
        rule.onAllNodesWithText("सेटिंग्स").assertCountEquals(2)
        assertTrue(left("सुनें") < left("स्टेशन"))
        pick("اردو")
        rule.onAllNodesWithText("ترتیبات").assertCountEquals(2)
        assertTrue(left("سنیں") > left("اسٹیشنز")) // right to left
        pick("تعارف")
        rule.onNodeWithText("اپنا اسٹیشن لائیو سنیں، اس کے ٹریڈ سگنلز، پیغامات اور چیٹ کے ساتھ۔").assertExists()
        rule.onNodeWithText("ورژن 0.8.0").assertExists()
        rule.onNodeWithText("سگنلز صرف معلومات ہیں، مالی مشورہ نہیں۔ ٹریڈ اپنے خطرے پر کریں۔").assertExists()
        relaunch() // both choices are kept
        assertEquals(ThemeMode.DARK, s.theme)
        rule.onNodeWithText("جڑیں").assertExists()
    }

    @Test
    fun broadcastLanguageOfferedByTheBoxOnceJoined() {
        start()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Join a station to pick its broadcast language.").assertExists()
        tab("Listen")
        joinGold()
        waitFor { s.brand != null } // the box's brand
        // The brand only arrives after joining, fetched from the box that is now connected.
        assertEquals(0xFFC9A227, s.brand!!.primary)
        tab("Settings")
        // /v1/languages offers en, hi; the blank ALL_LANGS keeps none, so the station's blank language is offered
        val rows = rule.onAllNodes(isSelectable() and hasText(""))
        // The three rows hold the box's two languages plus the station's own blank language. Index
        // 1 is the one picked next, and it stores "" under the key built from the saved address
        // and the passcode.
        rows.assertCountEquals(3)
        rows[1].performScrollTo().performClick()
        assertEquals("", rule.activity.prefs.stationLang(StationLangs.key("direct:${host.box.url}", "GOLD7Q4K")))
        tab("Listen")
        rule.onNodeWithText("Play").performClick()
        waitFor { host.box.liveRequests.isNotEmpty() }
        // "Play" must send the stored blank language and the passcode, with no music item in the
        // query.
        assertEquals(BoxStub.LiveRequest("", "GOLD7Q4K", null), host.box.liveRequests.first())
        waitFor { s.signals.size == 3 } // lang= asks every language's signals
    }

    @Test
    fun crashIsLoggedThenSharedFromSettings() {
        start()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Share crash report").assertDoesNotExist()
        // Calls the app's installed handler directly, so the crash is recorded without killing the
        // test thread. The "Share crash report" row appears only after the relaunch.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("tuner boom"))
        relaunch()
        rule.onNodeWithContentDescription("Settings").performClick()
        pick("Share crash report")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent, and the subject and body are checked on that
        // inner intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ZenvoVan FM crash report", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("java.lang.IllegalStateException: tuner boom"))
    }
}
