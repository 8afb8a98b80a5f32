package com.zenvovan.fm.listener

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignalsTest {
    @get:Rule(order = 0)
    val host = Host()

    // The device's animations off: the playing ad's wave bars would keep Compose busy for ever.
    @get:Rule(order = 1)
    val device = AnimationsOff()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signalsTabListsBoxSignalsThenErrorAndRetry() {
        val s = rule.activity.s
        waitFor { !s.splash }
        rule.onNodeWithText("Internet station").performTextInput(host.box.url)
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Join").performClick()
        waitFor { s.station != null }
        rule.onNodeWithText("Signals").performClick()
        waitFor { shown("Gold buy above 2380, target 2395") }
        // Newest first; Format.pair keeps "XA"/"EU" (its blank suffix matches every symbol).
        for (t in listOf("XA", "BUY", "Entry 2381.5", "EU", "SELL", "Entry 1.0842", "Euro sell under 1.0850"))
            rule.onNodeWithText(t).assertExists()
        val port = host.box.port
        host.box.stop()
        waitFor { shown("Station offline") } // the next 5 s poll fails
        host.box.start(port)
        rule.onNodeWithText("Retry").performClick()
        // The clock stands still, so only the retry's own fetch can clear the card.
        waitFor(stepMs = 0) { s.signalsError == null }
        rule.onNodeWithText("Station offline").assertDoesNotExist()
        rule.onNodeWithText("Entry 1.0842").assertExists()
    }

    @Test
    fun parseSignalsAndLatest() {
        // The box's shape: id and time under the blank key, which SL reads too (blank literals).
        val sig = """{"":1700000000000,"symbol":"XAUUSD","action":"BUY","price":2381.5,"lang":"en","text":"t"}"""
        val item = SignalItem("1700000000000", "XAUUSD", "BUY", 2381.5, "en", "t", 1700000000000L, 1.7E12)
        assertEquals(listOf(item), ListenerApi.parseSignals("""{"signals":[$sig]}"""))
        val bare = ListenerApi.parseSignals("""{"signals":[{"":5,"symbol":"X","action":"SELL","text":""}]}""").single()
        assertNull(bare.price)
        assertEquals("", bare.lang)
        assertEquals(emptyList<SignalItem>(), ListenerApi.parseSignals("{}"))
        assertEquals(item, SignalFlash.parseLatest("""{"signal":$sig}"""))
        for (none in listOf("""{"signal":null}""", "{}", "not json")) assertNull(SignalFlash.parseLatest(none))
    }

    @Test
    fun formatPriceAndPair() {
        // Five decimals half up, trailing zeros stripped, never exponent notation; null is "".
        assertEquals(listOf("2381.5", "2376", "0.3", "1.23457", "0", "1000000000000000000000", ""),
            listOf(2381.5, 2376.0, 0.1 + 0.2, 1.23456789, 1e-7, 1e21, null).map(Format::price))
        // A slash is kept, short symbols stay, longer ones lose four letters (the blank suffix).
        assertEquals(listOf("EUR/USD", "ABCD", "XA", "BTC"), listOf("EUR/USD", "ABCD", "XAUUSD", "BTCUSDT").map(Format::pair))
    }
}
