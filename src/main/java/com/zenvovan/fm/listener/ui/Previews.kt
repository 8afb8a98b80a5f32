/*
 * Renders Android Studio previews of the whole listener app, one per screen or situation. Every
 * preview goes through DemoApp, so only the UiState changes between them. Each state comes from
 * Samples.state or ChatSamples.state, and the trailing block sets the fields that pick the screen,
 * tab, theme, language or error. The previews share no state and need no call order.
 */
package com.zenvovan.fm.listener.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.zenvovan.fm.listener.ChatView
import com.zenvovan.fm.listener.ErrorKind

/**
 * Each preview calls this, so all of them get the same UiActions.Noop handlers and the build's
 * version string, and differ only in the state passed in.
 */
@Composable
fun DemoApp(s: UiState) = ZenvoVanApp(s, UiActions.Noop, version = BuildInfo.VERSION)

@Preview(name = "Splash") @Composable
fun PSplash() = DemoApp(Samples.state { splash = true })

@Preview(name = "Join empty") @Composable
fun PJoin() = DemoApp(Samples.state { station = null; passcode = "" })

/**
 * The passcode is filled in here, so the wrong-passcode error shows next to entered text rather
 * than an empty field.
 */
@Preview(name = "Join wrong code") @Composable
fun PJoinWrong() = DemoApp(Samples.state { station = null; passcode = "GOLD0000"; joinError = ErrorKind.WRONG_PASSCODE })

@Preview(name = "Join station full") @Composable
fun PJoinFull() = DemoApp(Samples.state { station = null; joinError = ErrorKind.STATION_FULL })

@Preview(name = "Join offline") @Composable
fun PJoinOffline() = DemoApp(Samples.state { station = null; joinError = ErrorKind.OFFLINE })

/**
 * 1781 seconds is 29 minutes 41 seconds, which shows a sleep timer partway through its countdown.
 */
@Preview(name = "Now playing") @Composable
fun PNowPlaying() = DemoApp(Samples.state { sleepLeftSec = 1781 })

@Preview(name = "Now playing (dark)") @Composable
fun PNowPlayingDark() = DemoApp(Samples.state { theme = ThemeMode.DARK })

@Preview(name = "Signals feed") @Composable
fun PSignals() = DemoApp(Samples.state { tab = Tab.SIGNALS })

@Preview(name = "Signals (dark)") @Composable
fun PSignalsDark() = DemoApp(Samples.state { tab = Tab.SIGNALS; theme = ThemeMode.DARK })

@Preview(name = "Stations") @Composable
fun PStations() = DemoApp(Samples.state { tab = Tab.STATIONS })

@Preview(name = "Settings") @Composable
fun PSettings() = DemoApp(Samples.state { tab = Tab.SETTINGS })

/**
 * Setting language to "ur" makes the UI Urdu, which this preview names as right-to-left.
 */
@Preview(name = "Urdu · RTL") @Composable
fun PSettingsUrdu() = DemoApp(Samples.state { tab = Tab.SETTINGS; language = "ur" })

@Preview(name = "Signals Urdu (dark)") @Composable
fun PSignalsUrdu() = DemoApp(Samples.state { tab = Tab.SIGNALS; language = "ur"; theme = ThemeMode.DARK })

/**
 * copy keeps every other field of the sample station and replaces only its name and
 * broadcastLanguage.
 */
@Preview(name = "Hindi station") @Composable
fun PNowPlayingHindi() = DemoApp(Samples.state { station = Samples.station.copy(name = "Delhi Signals FM", broadcastLanguage = "hi") })

/**
 * direct is set together with a passcode, with station still null, so the join screen shows the
 * internet option filled in.
 */
@Preview(name = "Join via internet") @Composable
fun PJoinDirect() = DemoApp(Samples.state { station = null; passcode = "TEST1234"; direct = "http://192.168.1.20:8787" })

@Preview(name = "About") @Composable
fun PAbout() = DemoApp(Samples.state { showAbout = true })

/**
 * Indexing signals[0] here and signals[1] below needs the sample list to hold at least two
 * signals.
 */
@Preview(name = "Flash ad under player") @Composable
fun PListenFlashAd() = DemoApp(Samples.state { flash = Samples.signals[0]; ads = Samples.ads })

@Preview(name = "Flash ad (dark)") @Composable
fun PListenFlashSellDark() = DemoApp(Samples.state { flash = Samples.signals[1]; theme = ThemeMode.DARK })

@Preview(name = "Ads section") @Composable
fun PListenAds() = DemoApp(Samples.state { ads = Samples.ads })

@Preview(name = "Broadcast language") @Composable
fun PSettingsBroadcast() = DemoApp(Samples.state { tab = Tab.SETTINGS; languages = listOf("en", "ur", "hi"); listenLang = "en" })

/**
 * A one-entry languages list is the case this preview names as having the broadcast choice turned
 * off.
 */
@Preview(name = "Broadcast (off when single language)") @Composable
fun PSettingsOneLang() = DemoApp(Samples.state { tab = Tab.SETTINGS; languages = listOf("ur"); listenLang = "ur" })

@Preview(name = "Urdu flash under the player") @Composable
fun PListenUrduFlash() = DemoApp(Samples.state { language = "ur"; flash = Samples.signals[0]; ads = Samples.ads })

@Preview(name = "Group chat") @Composable
fun PChatGroup() = DemoApp(ChatSamples.state())

/**
 * Both unread counters are zeroed so no badges show on the private view.
 */
@Preview(name = "Private chat") @Composable
fun PChatPrivate() = DemoApp(ChatSamples.state { chatView = ChatView.PRIVATE; chatUnreadPrivate = 0; chatUnread = 0 })

@Preview(name = "Chat (muted, dark)") @Composable
fun PChatDarkMuted() = DemoApp(ChatSamples.state { theme = ThemeMode.DARK; chatMuted = true; chatMutedUntil = -1L })

@Preview(name = "Chat · Urdu · RTL") @Composable
fun PChatUrdu() = DemoApp(ChatSamples.state { language = "ur" })

@Preview(name = "Listener · chat badge") @Composable
fun PListenChatBadge() = DemoApp(Samples.state { chatUnread = 3 })

/**
 * The chat list is emptied along with the UNSUPPORTED status, so no old messages appear for this
 * host.
 */
@Preview(name = "Chat · older PC host") @Composable
fun PChatOldHost() = DemoApp(ChatSamples.state { chatStatus = ChatStatus.UNSUPPORTED; chat = emptyList() })
