package com.zenvovan.fm.listener

import android.content.SharedPreferences

/**
 * Thin synchronous SharedPreferences wrapper for the values the listener
 * remembers between launches.
 */
class Prefs(private val p: SharedPreferences) {

    /**
     * Every setter uses apply(): the in-memory value changes at once and the disk write happens in
     * the background, so a read right after a set already sees the new value.
     */
    var server: String
        get() = p.getString(K_SERVER, DEFAULT_SERVER)!!
        set(v) { p.edit().putString(K_SERVER, v).apply() }

    /**
     * An empty string means no passcode has been stored.
     */
    var passcode: String
        get() = p.getString(K_PASSCODE, "")!!
        set(v) { p.edit().putString(K_PASSCODE, v).apply() }

    /** UI language — which strings the interface is drawn in (independent of the broadcast language, see [listenLang]). */
    var language: String
        get() = UiLanguage.of(p.getString(K_LANG, "en"))
        set(v) { p.edit().putString(K_LANG, v).apply() }

    /** The direct-station address typed by the user, or "" if none has been set. */
    var direct: String
        get() = p.getString(K_DIRECT, "")!!
        set(v) { p.edit().putString(K_DIRECT, v).apply() }

    /** The station's public listener URL, or "" if none has been set. */
    var internetUrl: String
        get() = p.getString(K_INET, "")!!
        set(v) { p.edit().putString(K_INET, v).apply() }

    /** Advanced tab unlocked. Locked by default; per-device persisted. */
    var advancedUnlocked: Boolean
        get() = p.getBoolean(K_ADV, false)
        set(v) { p.edit().putBoolean(K_ADV, v).apply() }

    /** Firebase Web API key supplied at runtime rather than compiled in; "" when unset. */
    var firebaseApiKey: String
        get() = p.getString(K_FBKEY, "")!!
        set(v) { p.edit().putString(K_FBKEY, v).apply() }

    /** The Firestore REST base the passcode and host records are read from. */
    var firestoreBase: String
        get() = p.getString(K_FS_BASE, "https://firestore.googleapis.com")!!
        set(v) { p.edit().putString(K_FS_BASE, v).apply() }

    /** Backing-music on/off — default ON. Per-device persisted; folded into the stream URL
     *  via [MusicMix.param] (`music=0` when off). */
    var musicOn: Boolean
        get() = p.getBoolean(K_MUSIC_ON, true)
        set(v) { p.edit().putBoolean(K_MUSIC_ON, v).apply() }

    /** Backing-music level (0..150%, snapped to 10%, default 100), used while [musicOn] is true.
     *  Per-device persisted; folded into the stream URL via [MusicMix.param]. */
    var musicLevel: Int
        get() = MusicMix.normalize(p.getInt(K_MUSIC_LEVEL, MusicMix.DEFAULT))
        set(v) { p.edit().putInt(K_MUSIC_LEVEL, MusicMix.normalize(v)).apply() }

    /** In-app playback volume, 0.0..1.0 (default full). Persisted so it sticks across launches. */
    var volume: Float
        get() = p.getFloat(K_VOLUME, 1.0f).coerceIn(0f, 1f)
        set(v) { p.edit().putFloat(K_VOLUME, v.coerceIn(0f, 1f)).apply() }

    /** Listener colour scheme — "SYSTEM" (the default) | "LIGHT" | "DARK". */
    var theme: String
        get() = p.getString(K_THEME, "SYSTEM")!!
        set(v) { p.edit().putString(K_THEME, v).apply() }

    /** Saved-station list, stored as one prefs value encoded by [SavedStations]. */
    var saved: List<SavedStation>
        get() = SavedStations.decode(p.getString(K_SAVED, null))
        set(v) { p.edit().putString(K_SAVED, SavedStations.encode(v)).apply() }

    /** The broadcast audio language last requested, normalized by [ListenerApi.broadcastLang]. */
    var listenLang: String
        get() = ListenerApi.broadcastLang(p.getString(K_LISTEN_LANG, "en"))
        set(v) { p.edit().putString(K_LISTEN_LANG, v).apply() }

    /** This device's chosen broadcast language for one specific station [key] (see
     *  [StationLangs]), or null if none is stored. */
    fun stationLang(key: String): String? =
        StationLangs.decode(p.getString(K_STATION_LANGS, null))[key]

    /**
     * This reads the whole station-language map, adds or replaces the entry for [key], and writes
     * the re-encoded map back as one value. Other stations' entries are kept.
     */
    fun setStationLang(key: String, lang: String) {
        val all = StationLangs.decode(p.getString(K_STATION_LANGS, null))
        p.edit().putString(K_STATION_LANGS, StationLangs.encode(all + (key to lang))).apply()
    }

    /** In-stream ads ([AdsLogic]) persisted per station [key]. */
    fun ads(key: String): List<AdItem> = AdsLogic.decode(p.getString(K_ADS_PFX + key, null))

    /**
     * Each station's ads sit under their own key, the "ads_" prefix plus [key], so writing one
     * station never touches another's list. An empty list is still encoded and written.
     */
    fun setAds(key: String, ads: List<AdItem>) {
        p.edit().putString(K_ADS_PFX + key, AdsLogic.encode(ads)).apply()
    }

    /** The display name posted into the station chat for this device, shared across
     *  stations. Empty = never set. */
    var chatName: String
        get() = p.getString(K_CHAT_NAME, "")!!
        set(v) { p.edit().putString(K_CHAT_NAME, v).apply() }

    /** This device's chat read-state for station [key] ([ChatLogic] decodes). */
    fun chatRead(key: String): Pair<Long, Long> =
        ChatLogic.decodeRead(p.getString(K_CHAT_READ_PFX + key, null))

    /**
     * Stored per station under "chatRead_" plus [key], independent of other stations' read-state.
     */
    fun setChatRead(key: String, v: Pair<Long, Long>) {
        p.edit().putString(K_CHAT_READ_PFX + key, ChatLogic.encodeRead(v)).apply()
    }

    /**
     * These key strings are what is on disk. Renaming one orphans the stored value, and reads then
     * fall back to their defaults.
     */
    companion object {
        /** Default server address used until the user sets one. */
        const val DEFAULT_SERVER = "http://10.0.2.2:8790"
        private const val K_SERVER = "server"
        private const val K_PASSCODE = "passcode"
        private const val K_LANG = "lang"
        private const val K_DIRECT = "direct"
        private const val K_INET = "inet"
        private const val K_ADV = "adv"
        private const val K_FBKEY = "fbkey"
        private const val K_FS_BASE = "fsbase"
        private const val K_MUSIC_ON = "musicOn"
        private const val K_MUSIC_LEVEL = "musicLevel"
        private const val K_VOLUME = "volume"
        private const val K_THEME = "theme"
        private const val K_SAVED = "saved"
        private const val K_LISTEN_LANG = "listenLang"
        /**
         * The short "slang" key holds the whole per-station language map encoded by
         * [StationLangs], not a single language.
         */
        private const val K_STATION_LANGS = "slang"
        private const val K_ADS_PFX = "ads_"
        private const val K_CHAT_NAME = "chatName"
        private const val K_CHAT_READ_PFX = "chatRead_"
    }
}
