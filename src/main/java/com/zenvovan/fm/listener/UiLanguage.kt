package com.zenvovan.fm.listener

/** The app's UI languages; anything else falls back to English. */
object UiLanguage {
    val CODES = listOf("en", "hi", "ur")

    fun of(code: String?): String = code?.takeIf { it in CODES } ?: "en"
}
