/*
 * Builds the app's Compose UI from one UiState and one UiActions object. ZenvoVanApp applies the
 * theme and a context switched to the chosen language, then picks a single full-screen view from
 * state flags in a fixed priority order. Once a station is joined, or Settings is chosen,
 * MainShell shows a top bar, a five-tab bottom bar and a crossfaded tab body. Screens get plain
 * values and lambdas: simple edits write straight into fields of s, while joining, playback, chat
 * and similar work go through a.
 */
package com.zenvovan.fm.listener.ui

import android.content.res.Configuration
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.AdPlayback
import com.zenvovan.fm.listener.BrandLogic
import com.zenvovan.fm.listener.ChatLogic
import com.zenvovan.fm.listener.R
import java.util.Locale

/**
 * Provides a context, configuration and layout direction for [language] to [content].
 */
@Composable
fun Localized(language: String, content: @Composable () -> Unit) {
    // The context above this provider; the localized context is derived from it, so other context
    // state carries over.
    val base = LocalContext.current
    // Keyed on both language and base, so a new context is built only when either changes, not on
    // every recomposition.
    val ctx = remember(language, base) {
        // Copying the current configuration keeps settings such as font scale and night mode. Only
        // the locale is replaced.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        // Resources from the returned context resolve strings for this locale, so stringResource
        // below picks the chosen language instead of the device one.
        base.createConfigurationContext(configuration)
    }
    // Read from the new context so the provided configuration and direction match the override. An
    // Arabic tag, for example, gives RTL.
    val cfg = ctx.resources.configuration
    // All three locals are provided together. Overriding only the context would leave
    // LocalConfiguration and the Compose layout direction following the device locale.
    CompositionLocalProvider(
        LocalContext provides ctx,
        LocalConfiguration provides cfg,
        LocalLayoutDirection provides if (cfg.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

/**
 * App root: theme, then the chosen UI language, then the current screen.
 */
@Composable
fun ZenvoVanApp(s: UiState, a: UiActions, version: String = BuildInfo.VERSION) {
    // The theme is outermost, so the localized subtree and every screen get the colors chosen by
    // s.theme and s.brand.
    ZenvoVanTheme(s.theme, s.brand) {
        Localized(s.language) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Branches are tested in order: splash beats everything and About beats the join
                // screen. The join screen shows only with no station and a tab other than
                // Settings, so Settings stays reachable before joining through onOpenSettings.
                when {
                    s.splash -> SplashScreen()
                    // System back closes About the same way the screen's own close callback does.
                    s.showAbout -> { BackHandler { s.showAbout = false }; AboutScreen(version) { s.showAbout = false } }
                    s.station == null && s.tab != Tab.SETTINGS -> {
                        // Not on a station yet: the join screen fills the area below the status bar, without the top bar.
                        Column(Modifier.fillMaxSize().statusBarsPadding(),
                            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Editing the passcode, direct mode or internet URL clears joinError,
                            // so an old error does not sit under new input. The URL edit also
                            // resets internetFailed. Only the name of each choice's first element
                            // reaches the picker.
                            JoinScreen(s.server, s.passcode, s.joining, s.joinError, s.saved,
                                onServerChange = { s.server = it }, onPasscodeChange = { s.passcode = it; s.joinError = null },
                                onJoin = { a.join() }, onSaved = { a.pickSaved(it) },
                                onOpenSettings = { s.tab = Tab.SETTINGS },
                                direct = s.direct, onDirectChange = { s.direct = it; s.joinError = null },
                                searching = s.searching, choices = s.choices.map { it.first.name }, onPick = { a.pickFound(it) }, advancedUnlocked = s.advancedUnlocked,
                                onRetry = { a.join() }, onLogoTap = { a.logoTap() },
                                internetUrl = s.internetUrl, onInternetUrlChange = { s.internetUrl = it; s.internetFailed = false; s.joinError = null }, internetFailed = s.internetFailed)
                            }
                        }
                    }
                    else -> MainShell(s, a)
                }
            }
        }
    }
}

/**
 * Opt-in is needed because CenterAlignedTopAppBar is an experimental Material 3 API. MainShell
 * shows the bars and the current tab, for when a station is joined or Settings is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(s: UiState, a: UiActions) {
    // Read into a local once, so the null checks on st below work as smart casts and every branch
    // sees the same value in this composition.
    val st = s.station
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(when (s.tab) {
                    // The brand title from BrandLogic is used when it is non-null. Otherwise the
                    // app name is shown.
                    Tab.LISTEN -> BrandLogic.title(s.brand, st?.name) ?: stringResource(R.string.app_name)
                    Tab.SIGNALS -> stringResource(R.string.signals_title)
                    Tab.CHAT -> stringResource(R.string.chat_title)
                    Tab.STATIONS -> stringResource(R.string.stations_title)
                    Tab.SETTINGS -> stringResource(R.string.settings_title) }) },
                navigationIcon = { BrandLogo(s.brand?.logoUrl, 36.dp, Modifier.padding(start = 12.dp)) },
                actions = { if (st != null) LivePill(s.playState == PlayState.PLAYING, Modifier.padding(end = 12.dp)) },
            )
        },
        bottomBar = {
            NavigationBar {
                // The list order is the bottom-bar order. Each Triple pairs a tab with its icon
                // and label resource, and tapping an item only writes s.tab.
                listOf(Triple(Tab.LISTEN, Icons.Outlined.Radio, R.string.nav_listen),
                    Triple(Tab.SIGNALS, Icons.Outlined.ShowChart, R.string.nav_signals),
                    Triple(Tab.CHAT, Icons.Outlined.Forum, R.string.nav_chat),
                    Triple(Tab.STATIONS, Icons.Outlined.Bookmarks, R.string.nav_stations),
                    Triple(Tab.SETTINGS, Icons.Outlined.Settings, R.string.nav_settings)).forEach { (tab, icon, label) ->
                    NavigationBarItem(selected = s.tab == tab, onClick = { s.tab = tab },
                        icon = {
                            // Unread badge on Chat – hidden while that tab is open.
                            if (tab == Tab.CHAT && s.chatUnread > 0 && s.tab != Tab.CHAT) BadgedBox(badge = { Badge { Text(ChatLogic.badge(s.chatUnread)) } }) { Icon(icon, null) }
                            else Icon(icon, null)
                        },
                        label = { Text(stringResource(label), maxLines = 1) })
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // The when uses the lambda's tab rather than s.tab, so the outgoing content keeps
            // drawing its own tab while the fade runs.
            Crossfade(s.tab, label = "tab") { tab ->
                when (tab) {
                    // With no station the Listen body is empty. onSignalsOnly passes the current
                    // signalsOnly value to setMusicOn, which makes it a toggle. When signals-only
                    // is true it asks for music on, and when false it asks for music off.
                    Tab.LISTEN -> if (st != null) NowPlayingScreen(
                        name = st.name, listenLang = s.listenLang, playState = s.playState, volume = s.volume,
                        sleepLeftSec = s.sleepLeftSec, playError = s.playError,
                        item = s.signals.firstOrNull(),
                        onPlay = { a.togglePlay() }, onVolume = { a.setVolume(it) }, onSleep = { a.sleep(it) },
                        onStop = { a.stopAll() }, onOpenSignals = { s.tab = Tab.SIGNALS },
                        flash = s.flash, reduceMotion = rememberReduceMotion(),
                        notLive = !s.live, onDismissFlash = { s.flash = null },
                        // Ads with a mute toggle that also mutes ad playback.
                        ads = s.ads, adsMuted = s.adsMuted,
                        onToggleAdMute = { s.adsMuted = !s.adsMuted; AdPlayback.setMuted(s.adsMuted) },
                        // Broadcast messages, minus the ones the listener closed.
                        live = s.live,
                        messages = s.messages.filter { m -> m.id !in s.closedMessages },
                        onCloseMessage = { s.closedMessages = s.closedMessages + it },
                        // Signals-only mode.
                        signalsOnly = s.signalsOnly,
                        onSignalsOnly = { a.setMusicOn(s.signalsOnly) },
                        // Call-in controls.
                        callIn = s.callIn,
                        onCallIn = { a.startCall() },
                        onCallEnd = { a.endCall() },
                        onCallClose = { a.dismissCall() },
                        // Server support flags and the music level.
                        signalsOnlyOk = s.signalsOnlyOk, musicLevel = s.musicLevel, musicLevelOk = s.musicLevelOk,
                        onMusicLevel = { a.setMusicLevel(it) }, onMusicMode = { a.setMusicOn(it) },
                    )
                    // Retry is routed to a.retrySignals, while the list and its error come
                    // straight from state.
                    Tab.SIGNALS -> SignalsScreen(s.signals, s.signalsError, { a.retrySignals() })
                    Tab.CHAT -> {
                        // Room title: the chat room, else the joined station's name.
                        val room = s.chatRoom.ifBlank { st?.name ?: "" }
                        // The non-private count subtracts the private count from the total. For
                        // example, 5 unread with 2 private gives 3. coerceAtLeast(0) turns a
                        // negative result into 0, so 1 unread with 3 private gives 0. Editing the
                        // draft clears any notice.
                        ChatScreen(room, s.chat, s.chatMeId, s.chatName, s.chatOnline, s.chatStatus,
                            s.chatMuted,
                            // Unread split: private messages, and the rest of the unread count.
                            s.chatMutedUntil,
                            s.chatView, s.chatUnreadPrivate, (s.chatUnread - s.chatUnreadPrivate).coerceAtLeast(0),
                            draft = s.chatDraft, sending = s.chatSending, notice = s.chatNotice,
                            onSend = { a.sendChat() },
                            onDraft = { v -> s.chatDraft = v; s.chatNotice = null },
                            onView = { a.setChatView(it) }, onName = { a.setChatName(it) })
                    }
                    // The passcode is passed only while a station is joined, otherwise null. On
                    // Settings, the language list and the crash-share action are likewise null
                    // unless a station is joined or a crash is present.
                    Tab.STATIONS -> StationsScreen(s.saved, if (st != null) s.passcode else null, { a.pickSaved(it) },
                        // Joined station's broadcast language.
                        st?.broadcastLanguage, { a.leave() })
                    // Languages are offered only once on a station.
                    Tab.SETTINGS -> SettingsScreen(s.language, s.theme, { a.setLanguage(it) }, { a.setTheme(it) },
                        { s.showAbout = true },
                        if (st != null) s.languages else null, s.listenLang, { a.setListenLang(it) },
                        if (s.hasCrash) ({ a.shareCrash() }) else null)
                }
            }
        }
    }
}
