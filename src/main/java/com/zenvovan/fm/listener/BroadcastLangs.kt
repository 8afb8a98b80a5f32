/*
 * Keeps ALL_LANGS order, falls back to "en" when nothing matches, and lets pickLang choose among
 * the results.
 */
package com.zenvovan.fm.listener

object BroadcastLangs {
    fun choices(enabled: List<String>): List<String> =
        ListenerApi.ALL_LANGS.filter { it in enabled }.ifEmpty { listOf("en") }

    fun selected(enabled: List<String>, saved: String?): String = ListenerApi.pickLang(choices(enabled), saved)
}
