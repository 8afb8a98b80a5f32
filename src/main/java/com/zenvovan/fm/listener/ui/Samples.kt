/*
 * Fixed demo data: one station, four trading signals, three saved stations and one ad. state()
 * builds a UiState preset as a playing session on that station.
 */
package com.zenvovan.fm.listener.ui

import com.zenvovan.fm.listener.AdItem
import com.zenvovan.fm.listener.SavedStation
import com.zenvovan.fm.listener.SignalItem
import com.zenvovan.fm.listener.Station

object Samples {
    /**
     * Reference time for the signals, whose timestamps go back 0, 10, 30 and 60 minutes from it.
     */
    private const val baseTimeMillis = 1_761_854_400_000L
    val station = Station(
        stationId = "st_demo",
        name = "Karachi Gold FM",
        streamUrl = "http://10.0.2.2:8787/live",
        signalsUrl = "http://10.0.2.2:8787/v1/signals",
        broadcastLanguage = "ur"
    )
    /**
     * The fourth signal is a CLOSE with no price, stop or targets, so it uses the shorter
     * constructor call.
     */
    val signals = listOf(
        SignalItem("1", "XAUUSD", "BUY", 2385.40, "en",
            "Signal alert. Gold, buy at 2385.4, stop loss 2378.",
            baseTimeMillis, 2378.0, listOf(2392.0, 2400.0)),
        SignalItem("2", "EURUSD", "SELL", 1.0853, "en",
            "Euro dollar, sell at 1.0853.",
            baseTimeMillis - 600_000, 1.0880, listOf(1.0810)),
        SignalItem("3", "BTCUSDT", "BUY", 67_250.0, "en",
            "Bitcoin, buy at 67250.",
            baseTimeMillis - 1_800_000, 66_400.0, listOf(68_500.0)),
        SignalItem("4", "GBPJPY", "CLOSE", null, "en",
            "Pound yen, close position.",
            baseTimeMillis - 3_600_000)
    )
    val saved = listOf(
        SavedStation("Karachi Gold FM", "GOLD7Q4K", "http://10.0.2.2:8790"),
        SavedStation("Lahore Crypto Radio", "CRYP2X9M", "http://radio.example:8790"),
        SavedStation("Dubai FX Live", "FXDB55AA", "http://fx.example:8790")
    )
    val ads = listOf(
        AdItem("a1", "http://10.0.2.2:8787/v1/ads/file/promo.mp4?p=GOLD7Q4K")
    )

    /**
     * The caller's block runs after the presets, so it can override any of them.
     */
    fun state(block: UiState.() -> Unit = {}): UiState = UiState().apply {
        splash = false
        saved = Samples.saved
        station = Samples.station
        signals = Samples.signals
        // Matches the code of the first saved station.
        passcode = "GOLD7Q4K"
        playState = PlayState.PLAYING
        volume = 0.7f
        live = false
        languages = listOf("en", "ur")
        block()
    }
}
