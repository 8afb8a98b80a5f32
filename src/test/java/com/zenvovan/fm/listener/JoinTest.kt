package com.zenvovan.fm.listener

import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the error card's Retry is on screen
class JoinTest {
    @get:Rule(order = 0)
    val host = Host()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val s get() = rule.activity.s
    private val box get() = host.box.url

    /** Joins [code] (with an optional typed internet host) from the join screen, until a station or an error. */
    private fun join(code: String, internet: String = "") {
        rule.mainClock.autoAdvance = false // the audio ad's waves animate forever
        waitFor { !s.splash }
        if (s.station != null) rule.activity.leave()
        s.passcode = code; s.internetUrl = internet; s.joinError = null
        rule.activity.join()
        settle()
    }

    private fun settle() = waitFor(30_000) { !s.joining && (s.station != null || s.joinError != null) }
    private fun where() = s.saved.first().server
    private fun card(title: String) { rule.mainClock.advanceTimeBy(500); rule.onNodeWithText(title).assertExists() }

    @Test
    fun joinsThroughTheUi() {
        waitFor { !s.splash }
        rule.onNodeWithText("Passcode").performTextInput("GOLD7Q4K")
        rule.onNodeWithText("Internet station").performTextInput(box)
        rule.onNodeWithText("Join").performClick()
        rule.mainClock.autoAdvance = false // the audio ad's waves animate forever
        waitFor { s.station != null }
        rule.mainClock.advanceTimeBy(500)
        rule.onNode(hasText("Listen") and isSelected()).assertExists()
        rule.onAllNodesWithText("Gold Desk FM").onFirst().assertExists()
        assertEquals(SavedStation("Gold Desk FM", "GOLD7Q4K", "direct:$box"), s.saved.single())
    }

    @Test
    fun firestoreLookupOutcomes() {
        val fs = host.firestore
        val gold = JSONObject(File("stubs/data/firestore.json").readText()).getJSONObject("passcodes/")
        fs.put("passcodes/", null)
        join("GOLD7Q4K"); card("Wrong passcode")
        fs.put("passcodes/", JSONObject(gold.toString()).put("enabled", false))
        join("GOLD7Q4K"); card("Passcode disabled")
        // Found (Retry re-joins): the doc's languages are applied, then its host is joined "direct:".
        fs.put("passcodes/", gold)
        rule.onNodeWithText("Retry").performClick(); settle()
        assertEquals("Gold Desk FM", s.station?.name)
        assertEquals(listOf(""), s.enabledLangs)
        assertEquals("direct:$box", where())
        // Found, but no candidate address answers and the LAN has nothing: host offline.
        fs.put("passcodes/", JSONObject(gold.toString()).put("hostAddress", "localhost:1"))
        fs.put("hostLive/host-gold", null)
        join("ZZZZ9999"); card("Host offline")
    }

    @Test
    fun shortKeyThenLanAndServerFallback() {
        // A record without hostId is useless to the lookup: only AddressLookup's hit joins it "direct:".
        host.firestore.put("hostPublic/ZV7K2M", JSONObject().put("publicAddress", box))
        join("ZV7K2M8H3Q9TRW")
        assertEquals(SavedStation("ZenvoVan Crypto", "ZV7K2M8H3Q9TRW", "direct:$box"), s.saved.first())
        // Lookup unavailable: the LAN scan finds nothing here, so the server address is tried.
        host.firestore.stop()
        join("GOLD7Q4K")
        assertEquals("Gold Desk FM" to box, s.station?.name to where())
        s.server = "localhost:1"
        join("GOLD7Q4K"); card("No station found")
    }

    @Test
    fun leftLanScanStopsDiscoveryAndFreesTheLock() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val scan = launch { LanScanner(app).scan() }
        delay(300)
        scan.cancelAndJoin() // the user left mid-scan
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
        assertTrue(shadowOf(app.getSystemService(NsdManager::class.java)).getDiscoveryListeners("_alrozofm._tcp.").isNullOrEmpty())
    }

    @Test
    fun typedInternetAndDirectHosts() {
        join("FULL9Z2P", box); card("Station is full")
        join("BADCODE1", box); card("Wrong passcode")
        // An unreachable internet host is flagged and discovery (Firestore) takes over.
        join("GOLD7Q4K", "http://localhost:1")
        assertTrue(s.internetFailed && s.station != null)
        // A direct host counts only once rapid logo taps unlock Advanced.
        s.direct = "localhost:1"
        join("GOLD7Q4K")
        assertEquals("" to "Gold Desk FM", s.direct to s.station?.name)
        rule.activity.leave()
        repeat(7) { rule.activity.logoTap() }
        card("Direct host")
        s.direct = "localhost:1"
        join("GOLD7Q4K"); card("Station offline")
        s.direct = box
        join("GOLD7Q4K")
        assertEquals("direct:$box", where())
    }
}
