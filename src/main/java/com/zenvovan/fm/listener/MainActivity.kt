/*
 * Hosts the listener's main screen and carries out every action the UI sends through UiActions.
 * All visible state lives in the one UiState `s`, which the Compose tree renders, and the
 * listener's choices are persisted through Prefs. Joining tries a saved internet host first, then
 * a direct address, then the Firebase host index or a LAN scan; each successful join shown here
 * ends in connected(). connected() saves the station and starts signal polling, chat polling, ads,
 * and the brand and music-support lookups. Playback goes through a MediaController bound
 * asynchronously to PlaybackService, and leave() undoes what connected() started.
 */
package com.zenvovan.fm.listener

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.zenvovan.fm.listener.ui.ZenvoVanApp
import com.zenvovan.fm.listener.ui.ChatStatus
import com.zenvovan.fm.listener.ui.PlayState
import com.zenvovan.fm.listener.ui.Tab
import com.zenvovan.fm.listener.ui.ThemeMode
import com.zenvovan.fm.listener.ui.UiActions
import com.zenvovan.fm.listener.ui.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class MainActivity : ComponentActivity(), UiActions {
    /**
     * Single observable state object shared with ZenvoVanApp; the UI redraws from it, so most
     * methods here only change its fields.
     */
    internal val s = UiState()
    internal lateinit var prefs: Prefs
    /**
     * Null until the async build in onCreate completes; every playback method returns early or
     * does nothing while it is null.
     */
    internal var controller: MediaController? = null
    /**
     * Signal polling loop; each startPolling() call replaces it and leave() cancels it.
     */
    private var poll: Job? = null
    /**
     * Pending clear of the on-screen signal flash; each new flash cancels it, so an older timer
     * cannot hide a newer signal.
     */
    private var flashJob: Job? = null
    /**
     * Running sleep countdown; sleep() cancels it before starting another, and leave() cancels it
     * through sleep(null).
     */
    private var sleepJob: Job? = null
    /**
     * Chat polling loop, replaced on each connect and cancelled in leave().
     */
    private var chatJob: Job? = null
    /**
     * Highest feed revision applied so far; applyChat only raises it, and resetChat or a
     * ChatRemoved error sets it back to 0.
     */
    internal var chatRev = 0L
    private val tapUnlock = TapUnlock()
    /**
     * Replaced with a fresh Tracker on every connect and every listening-language change, so
     * tracking starts over for the new source.
     */
    internal var flashTracker = SignalFlash.Tracker()
    /**
     * Per-station key from StationLangs.key, set in connected(); refreshAds and refreshChatUnread
     * return early while it is null, which is the case before the first connect.
     */
    private var stationKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        s.hasCrash = CrashLog.exists(this)
        enableEdgeToEdge()
        // Every persisted setting is read into state before setContent, so the first frame already
        // shows the saved values.
        prefs = Prefs(getSharedPreferences("arz", Context.MODE_PRIVATE))
        s.server = prefs.server
        s.passcode = prefs.passcode
        s.saved = prefs.saved
        s.language = prefs.language
        s.advancedUnlocked = prefs.advancedUnlocked
        // The custom/local override is only honoured while Advanced is unlocked.
        s.direct = if (s.advancedUnlocked) prefs.direct else ""
        s.listenLang = prefs.listenLang
        s.internetUrl = prefs.internetUrl
        // An unknown stored theme name makes valueOf throw; runCatching turns that into SYSTEM
        // instead of a crash.
        s.theme = runCatching { ThemeMode.valueOf(prefs.theme) }.getOrDefault(ThemeMode.SYSTEM)
        s.musicLevel = prefs.musicLevel
        s.volume = prefs.volume
        // The AdPlayback object gets the saved volume and mute flag here, before any ads are
        // applied.
        AdPlayback.volume = s.volume
        AdPlayback.muted = s.adsMuted
        AddressLookup.base = prefs.firestoreBase

        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // buildAsync returns a future. Its listener runs on the main executor, so controller is
        // assigned and attach() is hooked up on the UI thread, some time after onCreate returns.
        val f = MediaController.Builder(this, token).buildAsync()
        f.addListener({ controller = f.get().also(::attach) }, mainExecutor)

        // Hides the splash 900 ms after creation, whatever else is still loading.
        lifecycleScope.launch { delay(900); s.splash = false }
        resyncPlayState()
        lifecycleScope.launch { PlayingWatcher(this@MainActivity).watch(this) }
        // Station chat state. A name typed once persists for every station.
        s.chatName = prefs.chatName
        lifecycleScope.launch {
            // collectLatest recomputes the unread counts whenever the tab or chat view changes, so
            // opening the chat tab marks the shown view read.
            snapshotFlow { s.tab to s.chatView }
                .collectLatest { refreshChatUnread() }
        }
        setContent { ZenvoVanApp(s, this) }
        // A deep link seeds the host and passcode; it arrives as the launch intent or via onNewIntent.
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of `intent` see this link rather than the launch intent.
        setIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(i: Intent?) {
        val uri = i?.dataString
        val host = DeepLink.host(uri)
        val code = DeepLink.code(uri)
        // With neither a host nor a code the intent isn't a deep link, so it is left untouched and
        // nothing changes.
        if (host == null && code == null) return
        i?.data = null // consume once
        // The host is saved even while a join is running; only the passcode update and the new
        // join wait for it to finish.
        if (host != null) {
            s.internetUrl = host
            prefs.internetUrl = host
            s.internetFailed = false
        }
        // Never disturb an in-flight connect.
        if (s.joining) return
        if (code != null) {
            s.passcode = code
            prefs.passcode = code
        }
        s.joinError = null
        // Connect as soon as a usable passcode is known, dropping a live station first.
        if (s.passcode.length >= 4) {
            if (s.station != null) leave()
            join()
        }
    }

    private fun attach(c: MediaController) {
        // The controller starts at the saved volume, clamped by PlaybackVolume.
        c.volume = PlaybackVolume.clamp(s.volume)
        c.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Recomputed after each batch of player events: playing wins, buffering while the
                // player wants to play shows as connecting, and anything else is idle.
                s.playState = when {
                    player.isPlaying -> PlayState.PLAYING
                    player.playWhenReady && player.playbackState == Player.STATE_BUFFERING -> PlayState.CONNECTING
                    else -> PlayState.IDLE
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Classify the failure from the HTTP status when there is one.
                val http = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                s.playError = (
                    http?.let { ListenerApi.streamError(it) } ?: ApiError.Network(error.errorCodeName)
                ).kind()
                // A failed stream always drops the play state to idle, so the button no longer
                // shows connecting.
                s.playState = PlayState.IDLE
            }
        })
    }

    // Rapid taps on the logo unlock the Advanced controls once.
    override fun logoTap() {
        if (s.advancedUnlocked) return
        // TapUnlock judges the tap timing from monotonic elapsed time. Once unlocked, the flag is
        // persisted, so every later tap returns at the first check.
        if (tapUnlock.tap(SystemClock.elapsedRealtime())) {
            s.advancedUnlocked = true
            prefs.advancedUnlocked = true
            Toast.makeText(this, R.string.advanced, Toast.LENGTH_SHORT).show()
        }
    }

    // The Firebase Web API key: the cached one, else fetched and cached.
    fun apiKey(): String {
        prefs.firebaseApiKey.takeIf { it.isNotBlank() }?.let { return it }
        val fetched = HostLocate.fetchApiKey()
        if (fetched != null) {
            prefs.firebaseApiKey = fetched
            return fetched
        }
        return ""
    }

    override fun join() = joinWith(tryInternet = true)

    // `tryInternet` gates the saved/typed internet station's attempt; a saved local or
    // server station is joined with `false`.
    private fun joinWith(tryInternet: Boolean) {
        // Direct/local hosts are honoured only while Advanced is unlocked.
        if (!s.advancedUnlocked) s.direct = ""
        // A saved/typed internet station is tried before Firebase or LAN discovery.
        if (tryInternet && s.direct.isBlank()) {
            // Marking the host failed does not skip the InternetHost.pick call below, which also
            // receives the saved stations and the passcode.
            if (s.internetUrl.isNotBlank() && InternetHost.normalize(s.internetUrl) == null)
                s.internetFailed = true // the saved host is not a valid internet host
            // A picked host hands off to joinInternet and returns; otherwise control falls through
            // to discovery or the direct path.
            InternetHost.pick(s.internetUrl, s.saved, s.passcode)?.let { return joinInternet(it) }
        }
        if (s.direct.isBlank()) {
            // firebaseMode is a getter that returns true, so this branch goes to joinFirebase.
            if (firebaseMode) joinFirebase() else joinLan()
        } else {
            s.joining = true
            s.joinError = null
            val acting = s.direct.isNotBlank()
            lifecycleScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // The direct host is normalized for the request and again for the
                        // "direct:" label, so the saved server string matches the address that was
                        // contacted.
                        ListenerApi.direct(ListenerApi.normalizeHost(if (acting) s.direct else s.server), s.passcode)
                    }
                }
                    .onSuccess { connected(it, if (acting) "direct:${ListenerApi.normalizeHost(s.direct)}" else s.server) }
                    .onFailure { s.joinError = it.kind() }
                // joining is cleared only after the request settles, on either outcome.
                s.joining = false
            }
        }
    }

    // Internet path: connect straight to the saved/typed station host; a network failure
    // falls back to discovery.
    private fun joinInternet(host: String) {
        s.joining = true
        s.joinError = null
        s.choices = emptyList()
        s.internetFailed = false
        // The passcode is captured before launching, so edits made while the request runs don't
        // change what is sent.
        val code = s.passcode
        lifecycleScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { ListenerApi.direct(host, code) } }
            // joining is cleared before the failure branch, so the discovery fallback can set it
            // again on its own.
            s.joining = false
            result
                .onSuccess {
                    // Only a host that connected is saved as the internet URL; a failure leaves
                    // the previously saved value in place.
                    s.internetUrl = host
                    prefs.internetUrl = host
                    connected(it, "direct:$host")
                }
                .onFailure {
                    // Only a network error falls back to discovery. Any other error, such as
                    // ApiError.BadPasscode, ends the attempt and is shown.
                    if (it is ApiError.Network) {
                        // Host unreachable: flag it and fall back to discovery.
                        s.internetFailed = true
                        if (firebaseMode) joinFirebase() else joinLan()
                    } else {
                        s.joinError = it.kind()
                    }
                }
        }
    }

    // Discovery goes through the Firebase host index; LAN scanning is the fallback.
    private val firebaseMode: Boolean
        get() = true

    private fun joinFirebase() {
        s.joining = true
        s.joinError = null
        s.choices = emptyList()
        val code = s.passcode
        // Launches the two-argument joinFirebase, not this member, with the passcode captured at
        // the moment of the tap.
        lifecycleScope.launch { joinFirebase(this@MainActivity, code) }
    }

    /**
     * Tries each candidate address in order with the passcode, then a LAN scan; only when both
     * give nothing does it set HOST_OFFLINE. Passing `known` lets a caller that already has the
     * live document skip the fetch.
     */
    internal suspend fun connectFromDoc(doc: PasscodeDoc, code: String, known: HostLiveDoc? = null) {
        // Connect to the first address that accepts this passcode.
        suspend fun tryAddrs(addrs: List<String>): Boolean {
            for (a in addrs) {
                // getOrNull swallows every failure, so a bad address just moves on to the next
                // candidate.
                val station = runCatching { withContext(Dispatchers.IO) { ListenerApi.direct(a, code) } }.getOrNull()
                if (station != null) {
                    connected(station, "direct:${ListenerApi.normalizeHost(a)}")
                    return true
                }
            }
            return false
        }

        // Last resort: scan the LAN for a host that accepts the passcode.
        suspend fun tryLan(): Boolean {
            s.searching = true
            // A scan that throws counts as finding no hosts.
            val found = runCatching { LanScanner(this@MainActivity).scan() }.getOrDefault(emptyList())
            s.searching = false
            // Many fills the choice list and still returns true, so HOST_OFFLINE isn't shown while
            // the listener picks; every other non-One outcome returns false.
            return when (val lan = withContext(Dispatchers.IO) { Discovery.tryPasscode(found, code) }) {
                is Discovery.Outcome.One -> { connected(lan.station, "direct:${lan.host.url}"); true }
                is Discovery.Outcome.Many -> { s.choices = lan.matches; true }
                else -> false
            }
        }

        // A saved direct address for this passcode joins the host's live addresses as a candidate.
        val stored = s.saved.firstOrNull { it.passcode == code && it.server.startsWith("direct:") }
            ?.server?.removePrefix("direct:")
        val live = known
            ?: withContext(Dispatchers.IO) { HostLocate.fetchLive(BuildConfig.FIREBASE_PROJECT_ID, apiKey(), doc.hostId, prefs.firestoreBase) }
        val addrs = HostLocate.candidates(stored, doc, live)
            .map { if (it.startsWith("https://")) it else ListenerApi.normalizeHost(it) }
            .distinct()
        if (!tryAddrs(addrs) && !tryLan()) s.joinError = ErrorKind.HOST_OFFLINE
    }

    internal fun joinLan() {
        s.joining = true
        s.searching = true
        s.joinError = null
        s.choices = emptyList()
        val code = s.passcode
        lifecycleScope.launch {
            // A scan that throws is treated as an empty result and reaches the NoneFound branch.
            val found = runCatching { LanScanner(this@MainActivity).scan() }.getOrDefault(emptyList())
            s.searching = false
            withContext(Dispatchers.IO) { Discovery.tryPasscode(found, code) }.let { outcome ->
                when (outcome) {
                    is Discovery.Outcome.One -> { connected(outcome.station, "direct:${outcome.host.url}"); s.joining = false }
                    is Discovery.Outcome.Many -> { s.choices = outcome.matches; s.joining = false }
                    is Discovery.Outcome.NoMatch -> { s.joinError = ErrorKind.WRONG_PASSCODE; s.joining = false }
                    is Discovery.Outcome.Failed -> { s.joinError = outcome.error.kind(); s.joining = false }
                    is Discovery.Outcome.NoneFound -> {
                        // No station answered on the LAN, so the saved server setting is tried as
                        // the last step.
                        runCatching {
                            withContext(Dispatchers.IO) { ListenerApi.direct(ListenerApi.normalizeHost(s.server), code) }
                        }
                            .onSuccess { connected(it, s.server) }
                            .onFailure {
                                // Nothing answered on the LAN or at the saved server.
                                s.joinError = when (it) {
                                    is ApiError.Network -> ErrorKind.NO_STATION_FOUND
                                    else -> it.kind()
                                }
                            }
                        // joining is cleared in every branch, only after that branch's outcome is
                        // in state.
                        s.joining = false
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The station and tab are set first, then the prefs are saved. stationKey
     * is set before applyAds, refreshAds and the chat updates, which all read it.
     */
    internal fun connected(st: Station, where: String) {
        s.station = st
        s.tab = Tab.LISTEN
        s.choices = emptyList()
        s.flash = null
        s.messages = emptyList()
        flashTracker = SignalFlash.Tracker()
        // Server, passcode and direct host are persisted only on a successful connect, so a failed
        // join never overwrites the last working settings.
        prefs.server = s.server
        prefs.passcode = s.passcode
        prefs.direct = s.direct
        // The updated list replaces the saved stations in state and prefs together, so the two
        // never differ.
        s.saved = SavedStations.upsert(s.saved, SavedStation(st.name, s.passcode, where))
        prefs.saved = s.saved

        // The station's offered languages, filtered by the brand's; this station's remembered choice wins.
        val key = StationLangs.key(where, s.passcode).also { stationKey = it }
        lifecycleScope.launch { connectedLanguages(st, this@MainActivity, key) }
        // Ads cached for this station key are applied at once from prefs; refreshAds then fetches
        // fresh ones.
        applyAds(st, prefs.ads(key))
        lifecycleScope.launch {
            val brand = runCatching { withContext(Dispatchers.IO) { ListenerApi.brand(st) } }.getOrNull()
            // The s.station == st check drops a brand that arrives after the listener has left or
            // switched stations.
            if (s.station == st && brand != null) s.brand = brand
        }
        refreshAds()
        startPolling()
        startChat()
        // Both flags start false and only the station's reply raises them, so signals-only and the
        // music level count as unsupported until it answers.
        s.signalsOnlyOk = false
        s.musicLevelOk = false
        // Ask the station which music options it supports.
        lifecycleScope.launch {
            val (off, level) = withContext(Dispatchers.IO) { ListenerApi.musicSupport(st) }
            // A reply for a station that is no longer current is ignored.
            if (s.station == st) {
                s.signalsOnlyOk = off
                s.musicLevelOk = level
            }
        }
    }

    // Fetch the station's ads, cache them for this station and apply them.
    internal fun refreshAds() {
        val st = s.station ?: return
        // Both a station and its key are needed, since AdsRefresh caches under the key.
        val key = stationKey ?: return
        lifecycleScope.launch { AdsRefresh(this@MainActivity, st, key).run() }
    }

    internal fun applyAds(st: Station, ads: List<AdItem>) {
        // Ads for a station the listener has since left are dropped.
        if (s.station != st) return
        s.ads = ads
        AdPlayback.volume = s.volume
        AdPlayback.muted = s.adsMuted
        // Volume and mute are pushed before ensure(), so newly prepared ads start at the
        // listener's settings.
        AdPlayback.ensure(applicationContext, ads)
    }

    // Re-sync the play state from the controller each time the activity starts.
    private fun resyncPlayState() {
        lifecycleScope.launch {
            // repeatOnLifecycle reruns the block on every return to STARTED. If the controller
            // isn't built yet, the block returns and attach's listener sets the state later.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val c = controller ?: return@repeatOnLifecycle
                s.playState = when {
                    c.isPlaying -> PlayState.PLAYING
                    c.playWhenReady && c.playbackState == Player.STATE_BUFFERING -> PlayState.CONNECTING
                    else -> PlayState.IDLE
                }
            }
        }
    }

    internal fun flash(sig: SignalItem) {
        s.flash = sig
        flashJob?.cancel()
        flashJob = lifecycleScope.launch {
            delay(SignalFlash.TOTAL_MS)
            // Comparing ids means this timer only clears the signal it was started for.
            if (s.flash?.id == sig.id) s.flash = null
        }
    }

    override fun pickFound(i: Int) {
        // An out-of-range index is ignored by getOrNull. Each choice is a (host, station) pair
        // from the discovery outcome.
        s.choices.getOrNull(i)?.let { (h, st) -> connected(st, "direct:${h.url}") }
    }

    override fun pickSaved(saved: SavedStation) {
        // Drop the live station before connecting to the saved one.
        leave()
        s.passcode = saved.passcode
        val where = saved.server.removePrefix("direct:")
        // A saved public internet station goes through the internet path.
        if (saved.server.startsWith("direct:") && InternetHost.isPublic(where)) {
            s.direct = ""
            s.internetUrl = where
            s.internetFailed = false
            joinWith(tryInternet = true)
            return
        }
        if (saved.server.startsWith("direct:")) s.direct = where
        else {
            s.direct = ""
            s.server = saved.server
        }
        joinWith(tryInternet = false)
    }

    private fun startPolling() {
        poll?.cancel()
        // With no station nothing polls, and the old job is still cancelled.
        val st = s.station ?: return
        // Fetch once right away, then every 5 s while started and playing or on the signals tab.
        poll = lifecycleScope.launch {
            // eager forces the first fetch even when idle on another tab, so signals appear right
            // after connecting.
            var eager = true
            while (isActive) {
                // Rechecked on every lap, so polling pauses when stopped away from the signals tab
                // and resumes within 5 s of playing or opening that tab.
                val active = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    (s.playState != PlayState.IDLE || s.tab == Tab.SIGNALS)
                if (eager || active) {
                    // The station is fixed when polling starts, but the passcode and language are
                    // read on every lap.
                    runCatching { withContext(Dispatchers.IO) { ListenerApi.signals(st, s.passcode, s.listenLang) } }
                        .onSuccess { all ->
                            s.signals = all
                            s.signalsError = null
                        }
                        .onFailure { s.signalsError = it.kind() }
                }
                eager = false
                delay(5_000L)
            }
        }
    }

    // Station chat: reset on every connect; one loop fetches every 20 s, every 3 s while the
    // chat tab is open, on 1 s ticks, and only fetches while started.
    private fun resetChat() {
        // Every chat field returns to its empty state except chatName, which is reloaded from the
        // saved preference.
        s.chat = emptyList()
        s.chatRoom = ""
        s.chatMeId = ""
        s.chatOnline = 0
        s.chatMuted = false
        s.chatMutedUntil = 0L
        s.chatStatus = ChatStatus.LOADING
        s.chatDraft = ""
        s.chatSending = false
        s.chatNotice = null
        s.chatUnread = 0
        s.chatUnreadPrivate = 0
        s.chatView = ChatView.GROUP
        s.chatName = prefs.chatName
        chatRev = 0L
    }

    private fun startChat() {
        chatJob?.cancel()
        resetChat()
        // resetChat runs even with no station, so the chat never shows the previous station's
        // data.
        val st = s.station ?: return
        chatJob = lifecycleScope.launch {
            // The loop also ends on its own once the current station changes, even if the job
            // isn't cancelled.
            while (isActive && s.station == st) {
                // The default wait after a fetch is 20 s; an unsupported station waits 5 minutes
                // and a removed listener 1 minute.
                var next = 20_000L
                // While stopped, nothing is fetched, but the wait still runs so the loop checks
                // again later.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    runCatching { withContext(Dispatchers.IO) { loadChatFeed(st) } }
                        .onSuccess { if (s.station == st) applyChat(it) }
                        .onFailure { e ->
                            when (e) {
                                is ChatUnsupported -> {
                                    s.chatStatus = ChatStatus.UNSUPPORTED
                                    next = 300_000L
                                }
                                is ChatRemoved -> {
                                    s.chatStatus = ChatStatus.REMOVED
                                    s.chat = emptyList()
                                    chatRev = 0L
                                    next = 60_000L
                                }
                                else -> if (s.chatStatus != ChatStatus.UNSUPPORTED &&
                                    s.chatStatus != ChatStatus.REMOVED
                                ) s.chatStatus = ChatStatus.OFFLINE
                            }
                        }
                }
                // Waiting in 1 s ticks lets a switch to the chat tab shorten the wait. Example:
                // opening chat 10 s into a 20 s wait breaks after the current tick, since 10 s ≥ 3
                // s, and a fetch follows.
                var elapsed = 0L
                while (isActive) {
                    val limit = if (s.tab == Tab.CHAT && s.chatStatus != ChatStatus.UNSUPPORTED) 3_000L else next
                    if (elapsed >= limit) break
                    delay(1_000L)
                    elapsed += 1_000L
                }
            }
        }
    }

    internal fun applyChat(f: ChatFeed) {
        // Merging is left to ChatLogic; chatRev uses maxOf, so an older feed can never lower it.
        s.chat = ChatLogic.merge(s.chat, f)
        chatRev = maxOf(chatRev, f.rev)
        s.chatRoom = f.room
        s.chatMeId = f.meId
        s.chatOnline = f.online
        s.chatMuted = f.muted
        s.chatMutedUntil = f.mutedUntil
        // The server's name fills in only when the listener hasn't chosen one.
        if (s.chatName.isBlank()) s.chatName = f.meName
        // Any successful feed clears UNSUPPORTED, REMOVED or OFFLINE back to OK.
        s.chatStatus = ChatStatus.OK
        refreshChatUnread()
    }

    // Unread counts messages past the read marker; while the chat tab shows a view, that
    // view is marked read.
    internal fun refreshChatUnread() {
        val key = stationKey ?: return
        var seen = prefs.chatRead(key)
        // Marking read needs the chat tab open and a loaded feed; prefs are written only when the
        // marker actually moves.
        if (s.tab == Tab.CHAT && s.chatStatus == ChatStatus.OK) {
            val marked = ChatLogic.markRead(s.chat, seen, s.chatView)
            if (marked != seen) {
                seen = marked
                prefs.setChatRead(key, seen)
            }
        }
        // Example: 3 group and 2 private unread gives chatUnread 5 and chatUnreadPrivate 2.
        val (g, p) = ChatLogic.unreadSplit(s.chat, seen, s.chatMeId)
        s.chatUnread = g + p
        s.chatUnreadPrivate = p
    }

    override fun setChatView(v: ChatView) {
        s.chatView = v
        // A notice from the previous view is cleared so it isn't shown against the new one.
        s.chatNotice = null
        refreshChatUnread() // marks the selected view read while the chat tab is open
    }

    override fun setChatName(name: String) {
        // Example: "  Al  " trims to "Al" and is accepted, "A" is rejected, and a longer name is
        // cut to 24 characters.
        val n = name.trim().take(24)
        if (n.length < 2) return
        s.chatName = n
        prefs.chatName = n
        // The name is saved locally even with no station; the server rename only runs while
        // connected.
        val st = s.station ?: return
        // the local name stays even if the rename fails
        lifecycleScope.launch { ChatNameRefresh(this@MainActivity, st, n).run() }
    }

    override fun sendChat() {
        val st = s.station ?: return
        val text = s.chatDraft.trim()
        // chatSending blocks a second send while one is in flight.
        if (text.isEmpty() || s.chatSending) return
        s.chatSending = true
        s.chatNotice = null
        // The view is captured at send time, so switching views during the send doesn't change
        // where the message goes.
        val priv = s.chatView == ChatView.PRIVATE
        lifecycleScope.launch {
            // ChatSender runs on the IO dispatcher and returns a result rather than throwing, so
            // no runCatching wraps it here.
            val r = withContext(Dispatchers.IO) { ChatSender(st, this@MainActivity, text, priv).run() }
            s.chatSending = false
            if (s.station != st) return@launch // the station was left during the send
            when (r) {
                is ChatSend.Ok -> {
                    s.chatDraft = ""
                    // The sent message is wrapped in an otherwise blank ChatFeed so it goes
                    // through the same merge as fetched messages; chatRev and the room fields are
                    // not touched here.
                    s.chat = ChatLogic.merge(
                        s.chat,
                        ChatFeed("", 0L, 0, "", "", false, 0L, false, listOf(r.msg)),
                    )
                    refreshChatUnread() // my own message is never unread
                }
                is ChatSend.Failed -> {
                    s.chatNotice = r.reason
                    // The "muted" and "removed" reasons also update state right away, without
                    // waiting for the next poll.
                    if (r.reason == "muted") s.chatMuted = true
                    if (r.reason == "removed") s.chatStatus = ChatStatus.REMOVED
                }
            }
        }
    }

    // Retry after a signals error.
    override fun retrySignals() = startPolling()

    override fun shareCrash() {
        // Only the last 60,000 characters of the log are shared.
        val text = CrashLog.read(this).takeLast(60_000)
        if (text.isBlank()) { s.hasCrash = false; return } // nothing to share: just clear
        // Any failure to start the chooser is ignored, and hasCrash keeps its value.
        runCatching {
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} crash report")
                        .putExtra(Intent.EXTRA_TEXT, text),
                    getString(R.string.share_crash_report),
                ),
            )
        }
    }

    override fun togglePlay() {
        val c = controller ?: return
        val st = s.station ?: return
        s.playError = null
        // SignalsOnly.onTap chooses the action from the play state, the signals-only flag and
        // whether the station supports it.
        when (SignalsOnly.onTap(s.playState, s.signalsOnly, s.signalsOnlyOk)) {
            SignalsOnly.Tap.STOP -> {
                c.stop()
                s.signalsOnly = false
                s.playState = PlayState.IDLE
            }
            SignalsOnly.Tap.PLAY -> {
                // A fresh play restores the last saved music choice.
                s.signalsOnly = !prefs.musicOn
                play(c, st)
            }
            SignalsOnly.Tap.MUSIC_OFF -> {
                s.signalsOnly = true
                prefs.musicOn = false
                // Changing the music mode stops and restarts playback, because the choice is part
                // of the stream URL.
                c.stop()
                play(c, st)
            }
            SignalsOnly.Tap.MUSIC_ON -> {
                s.signalsOnly = false
                prefs.musicOn = true
                c.stop()
                play(c, st)
            }
        }
    }

    // The music choice, listening language and passcode ride the stream URL.
    private fun play(c: MediaController, st: Station) {
        // If ListenerApi.cleartextAllowed rejects the stream URL, OFFLINE is shown and the player
        // is left untouched.
        if (!ListenerApi.cleartextAllowed(st.streamUrl)) {
            s.playError = ErrorKind.OFFLINE
            return
        }
        // The URL is built in layers: the language is added to the stream URL first, then the
        // passcode, then MusicMix adds the music parameter built here.
        val music = MusicMix.param(!s.signalsOnly, s.musicLevel, s.musicLevelOk)
        c.setMediaItem(
            MediaItem.Builder()
                .setUri(
                    MusicMix.streamUri(
                        ListenerApi.withPasscode(ListenerApi.withLang(st.streamUrl, s.listenLang), s.passcode),
                        music,
                    ),
                )
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setArtist(st.name)
                        .setStation(st.name)
                        .setAlbumTitle(getString(R.string.app_name))
                        .build(),
                )
                .build(),
        )
        c.prepare()
        c.play()
        c.volume = PlaybackVolume.clamp(s.volume)
        // The state shows CONNECTING at once; attach's listener moves it to PLAYING once the
        // player really plays.
        s.playState = PlayState.CONNECTING
    }

    override fun stopAll() {
        controller?.stop()
        s.signalsOnly = false
        s.playState = PlayState.IDLE
    }

    override fun setVolume(v: Float) {
        val clamped = PlaybackVolume.clamp(v)
        // The clamped value is what is stored, so state, prefs, player and ads all hold the same
        // number.
        s.volume = clamped
        prefs.volume = clamped
        controller?.volume = clamped
        // Ads follow the listener's volume.
        AdPlayback.volume = clamped
    }

    // Music settings persist at once; a running stream restarts with the new mix.
    override fun setMusicOn(on: Boolean) {
        prefs.musicOn = on
        // Already in the requested mode: the pref is saved, but the stream isn't restarted.
        // Example: on=true with signalsOnly false returns here.
        if (s.signalsOnly == !on) return
        s.signalsOnly = !on
        remix()
    }

    override fun setMusicLevel(level: Int) {
        val normalized = MusicMix.normalize(level)
        // A level that normalizes to the current one returns before saving, so repeated slider
        // values don't restart the stream.
        if (normalized == s.musicLevel) return
        s.musicLevel = normalized
        prefs.musicLevel = normalized
        // play passes !signalsOnly to MusicMix.param, so in signals-only mode a new level is saved
        // without a restart.
        if (!s.signalsOnly) remix()
    }

    private fun remix() {
        val c = controller ?: return
        val st = s.station ?: return
        // Only a playing or connecting stream restarts; an idle player picks up the new settings
        // on the next play.
        if (s.playState != PlayState.IDLE) {
            c.stop()
            play(c, st)
        }
    }

    // The app's UI language.
    override fun setLanguage(code: String) {
        val picked = UiLanguage.of(code)
        s.language = picked
        prefs.language = picked
    }

    override fun setListenLang(code: String) {
        val next = ListenerApi.broadcastLang(code)
        // While connected, only an offered broadcast language may be picked.
        if (s.station != null && next !in s.languages) return
        s.listenLang = next
        prefs.listenLang = next
        stationKey?.let { prefs.setStationLang(it, next) } // per-station memory
        val c = controller
        val st = s.station
        // A new language restarts signals and, while playing, the stream.
        if (st != null) {
            // Polling restarts so the first fetch uses the new language right away.
            startPolling() // drop old-language signals, reset flash tracking
            s.flash = null
            flashTracker = SignalFlash.Tracker()
            if (c != null && s.playState != PlayState.IDLE) {
                c.stop()
                play(c, st)
            }
        }
    }

    override fun setTheme(m: ThemeMode) {
        s.theme = m
        prefs.theme = m.name
    }

    override fun sleep(minutes: Int?) {
        // Passing null only cancels, which is how leave() stops a pending timer.
        sleepJob?.cancel() // a new timer replaces any running one
        s.sleepLeftSec = null
        if (minutes == null) return
        sleepJob = lifecycleScope.launch { runSleepCountdown(minutes) }
    }

    // Call-in: record a short message for the broadcaster with playback muted, then upload it.
    private var callSession: CallInSession? = null
    private var volumeBeforeCall: Float? = null // volume to restore after the call
    private var autoCloseJob: Job? = null // pending auto-close of the last sent/error state
    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the activity is started.
     */
    private val micPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) beginCall()
            else s.callIn = CallInView(CallInPhase.NEED_MIC, message = getString(R.string.call_in_need_mic))
        }

    override fun startCall() {
        s.station ?: return // no call-in until a station is connected
        // A call in intro, recording or uploading isn't restarted; SENT, ERROR and idle phases may
        // start a new one.
        if (s.callIn.phase in listOf(CallInPhase.INTRO, CallInPhase.RECORDING, CallInPhase.UPLOADING)) return
        // Ask for the microphone only when the listener chooses to speak.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) micPermission.launch(Manifest.permission.RECORD_AUDIO)
        else beginCall()
    }

    override fun endCall() { callSession?.endByUser() }

    override fun dismissCall() {
        // Releasing and dropping the session first means no later callback from it reaches a live
        // reference here.
        callSession?.release()
        callSession = null
        restoreCallVolume()
        s.callIn = CallInView() // always drops the dialog to idle
    }

    private fun beginCall() {
        val lang = CallIn.speakLang(s.language, s.listenLang)
        // Only the first call since the last restore saves the volume, so a retry while muted
        // doesn't save 0 as the level to restore.
        if (volumeBeforeCall == null) volumeBeforeCall = s.volume
        controller?.volume = 0f // mute playback while recording
        AdPlayback.ducked = true // ads duck during a call too
        // Any earlier session is released before a new one is made, so only one session is live at
        // a time.
        callSession?.release()
        // Session updates are posted to the UI thread before showCall changes state; the last
        // lambda receives the recorded WAV bytes and the duration.
        val session = CallInSession(this, lang, { v -> runOnUiThread { showCall(v) } }) { wav, ms ->
            uploadCall(wav, ms)
        }
        callSession = session
        session.start()
    }

    private fun uploadCall(wav: ByteArray, ms: Long) {
        val st = s.station
        // If the station was left between recording and upload, the volume is restored and nothing
        // is uploaded.
        if (st == null) {
            restoreCallVolume()
            s.callIn = CallInView() // station left between record and upload: settle to idle
            return
        }
        val lang = CallIn.speakLang(s.language, s.listenLang)
        // Stay busy until the upload settles, the volume is restored and a final state is set.
        s.callIn = CallInView(
            CallInPhase.UPLOADING,
            CallIn.introText(lang),
        )
        lifecycleScope.launch {
            val result = runCatching {
                // Calls the four-argument uploadCall, not this method, on the IO dispatcher.
                withContext(Dispatchers.IO) { uploadCall(st, lang, ms, wav) }
            }
            // The volume comes back before the final state is shown, whether the upload succeeded
            // or not.
            restoreCallVolume()
            val view = result.fold(
                onSuccess = { CallInView(CallInPhase.SENT, message = getString(R.string.call_in_sent)) },
                onFailure = {
                    val msg = when (it) {
                        is CallIn.UnsupportedHost -> getString(R.string.call_in_unsupported)
                        is CallIn.Rejected -> getString(
                            when {
                                // A rejection whose message mentions "short" shows the too-short
                                // text; every other failure shows the generic error text.
                                it.message.orEmpty().contains("short") -> R.string.call_in_too_short
                                else -> R.string.call_in_error
                            },
                        )
                        is ApiError.RateLimited -> getString(R.string.call_in_error)
                        is ApiError.BadPasscode -> getString(R.string.call_in_error)
                        else -> getString(R.string.call_in_error)
                    }
                    CallInView(CallInPhase.ERROR, message = msg)
                },
            )
            showCall(view)
        }
    }

    private fun showCall(v0: CallInView) {
        // Map capture error codes to user-facing text.
        val v = if (v0.phase == CallInPhase.ERROR) {
            // Known capture codes become localized text; any other message passes through
            // unchanged.
            v0.copy(message = when (v0.message) {
                "no-speech" -> getString(R.string.call_in_no_speech)
                "too-short" -> getString(R.string.call_in_too_short)
                "mic" -> getString(R.string.call_in_error)
                else -> v0.message
            })
        } else v0
        s.callIn = v
        // Sent and error states close themselves; a newer one replaces a pending auto-close.
        if (v.phase == CallInPhase.SENT || v.phase == CallInPhase.ERROR) {
            v.message?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
            autoCloseJob?.cancel()
            autoCloseJob = lifecycleScope.launch {
                // Sent closes after 6 s and errors after 8 s.
                delay(if (v.phase == CallInPhase.SENT) 6_000L else 8_000L)
                // Closes only if the state still equals this view, so any newer state shown in
                // between keeps the dialog open.
                if (s.callIn == v) dismissCall()
            }
        }
    }

    private fun restoreCallVolume() {
        // The saved volume is restored only if beginCall saved one, then it is cleared so a second
        // restore does nothing.
        volumeBeforeCall?.let {
            controller?.volume = it
            s.volume = it
            volumeBeforeCall = null
        }
        // Ads are unducked every time, even when no volume was saved.
        AdPlayback.ducked = false // unduck back to the current volume
        AdPlayback.volume = s.volume
    }

    /**
     * Tears down what connected() and a call set up: the call, playback, the polling and chat
     * loops and the sleep timer, then all station-bound state and ads.
     */
    override fun leave() {
        dismissCall()
        controller?.stop()
        poll?.cancel()
        chatJob?.cancel()
        // The chat loop is cancelled before the reset, so it cannot write the old station's feed
        // back afterwards.
        resetChat() // no stale chat/draft/unread on the root screen or the next station
        sleep(null) // a pending sleep never fires later
        s.signalsOnly = false
        s.signalsOnlyOk = false
        s.brand = null
        s.enabledLangs = null
        s.playState = PlayState.IDLE
        s.station = null
        s.signals = emptyList()
        s.flash = null
        s.ads = emptyList()
        s.playError = null
        s.signalsError = null
        s.tab = Tab.LISTEN // start from a predictable place on the next station
        AdPlayback.release()
    }

    override fun onDestroy() {
        // The session, controller and ads are released explicitly; the lifecycleScope coroutines
        // end with the activity.
        callSession?.release()
        controller?.release()
        AdPlayback.release()
        super.onDestroy()
    }

}
