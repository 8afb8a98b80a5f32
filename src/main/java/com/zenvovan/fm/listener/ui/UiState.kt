/*
 * Holds the screen state as Compose snapshot properties, each with a starting value, grouped by
 * area: joining, the current station and its signals, playback, saved stations and settings,
 * translation, live items, branding and chat. There are no methods, so callers read and assign the
 * fields directly. Any composable that read a field recomposes when that field is written. Nothing
 * here ties related fields together, so a flag and its matching error must be kept in step by
 * whoever writes them.
 */
package com.zenvovan.fm.listener.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvovan.fm.listener.AdItem
import com.zenvovan.fm.listener.CallInView
import com.zenvovan.fm.listener.ChatMsg
import com.zenvovan.fm.listener.ChatView
import com.zenvovan.fm.listener.ErrorKind
import com.zenvovan.fm.listener.FoundHost
import com.zenvovan.fm.listener.MusicMix
import com.zenvovan.fm.listener.SavedStation
import com.zenvovan.fm.listener.SignalItem
import com.zenvovan.fm.listener.Station
import com.zenvovan.fm.listener.StationBrand
import com.zenvovan.fm.listener.StationMessage

class UiState {
    var splash by mutableStateOf(true)
    var server by mutableStateOf("http://10.0.2.2:8790") // host machine as seen from the emulator
    var passcode by mutableStateOf("")
    var joining by mutableStateOf(false)
    /**
     * Starts null, and like the other ErrorKind? fields it can be cleared by assigning null again.
     */
    var joinError by mutableStateOf<ErrorKind?>(null)

    var station by mutableStateOf<Station?>(null)
    /**
     * The default policy compares values with equals, so assigning a new list equal to the old one
     * does not trigger recomposition. In-place changes are not seen either; a new list must be
     * assigned.
     */
    var signals by mutableStateOf<List<SignalItem>>(emptyList())
    var signalsError by mutableStateOf<ErrorKind?>(null)

    var playState by mutableStateOf(PlayState.IDLE)
    var signalsOnly by mutableStateOf(false)
    var signalsOnlyOk by mutableStateOf(false)
    var musicLevel by mutableStateOf(MusicMix.DEFAULT)
    var musicLevelOk by mutableStateOf(false)
    var playError by mutableStateOf<ErrorKind?>(null)
    var hasCrash by mutableStateOf(false)

    /**
     * Float state is stored unboxed and starts at 1f.
     */
    var volume by mutableFloatStateOf(1f)
    /**
     * Starts null, so readers must handle the null case separately from zero.
     */
    var sleepLeftSec by mutableStateOf<Long?>(null)

    var saved by mutableStateOf<List<SavedStation>>(emptyList())
    var language by mutableStateOf("en")
    var direct by mutableStateOf("")
    var internetUrl by mutableStateOf("")
    var internetFailed by mutableStateOf(false)
    var advancedUnlocked by mutableStateOf(false)
    var searching by mutableStateOf(false)
    /**
     * Each entry pairs a FoundHost with its Station, and the list starts empty.
     */
    var choices by mutableStateOf<List<Pair<FoundHost, Station>>>(emptyList())
    var theme by mutableStateOf(ThemeMode.SYSTEM)
    var tab by mutableStateOf(Tab.LISTEN)
    var showAbout by mutableStateOf(false)

    // translation
    var languages by mutableStateOf(listOf("en","ur","hi"))
    var listenLang by mutableStateOf("en")

    // live + interactivity
    var flash by mutableStateOf<SignalItem?>(null)
    var messages by mutableStateOf<List<StationMessage>>(emptyList())
    /**
     * Being a Set, repeated strings are stored once.
     */
    var closedMessages by mutableStateOf<Set<String>>(emptySet())
    var ads by mutableStateOf<List<AdItem>>(emptyList())
    var adsMuted by mutableStateOf(true)
    var live by mutableStateOf(true)
    /**
     * Each UiState gets its own fresh CallInView.
     */
    var callIn by mutableStateOf(CallInView())

    // the station's brand and its enabled listener languages
    var brand by mutableStateOf<StationBrand?>(null)
    /**
     * Starts null, which stays distinct from an empty list.
     */
    var enabledLangs by mutableStateOf<List<String>?>(null)

    // chat
    var chat by mutableStateOf<List<ChatMsg>>(emptyList())
    var chatRoom by mutableStateOf("")
    var chatMeId by mutableStateOf("")
    var chatName by mutableStateOf("")
    var chatOnline by mutableStateOf(0)
    var chatMuted by mutableStateOf(false)
    var chatMutedUntil by mutableStateOf(0L)
    var chatStatus by mutableStateOf(ChatStatus.LOADING)
    var chatView by mutableStateOf(ChatView.GROUP)
    var chatDraft by mutableStateOf("")
    var chatSending by mutableStateOf(false)
    var chatNotice by mutableStateOf<String?>(null)
    var chatUnread by mutableStateOf(0)         // unread across the group
    var chatUnreadPrivate by mutableStateOf(0)  // unread 1:1 messages
}
