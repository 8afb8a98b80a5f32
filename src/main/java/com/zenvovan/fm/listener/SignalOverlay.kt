package com.zenvovan.fm.listener

/** Symbol display names and the signal line shown in the flash. */
object SignalOverlay {
    private val names = mapOf(
        "" to "Gold",
        "BTCUSD" to "Bitcoin",
        "" to "Bitcoin",
        "EURUSD" to "Euro dollar",
    )

    fun displayName(symbol: String): String = names[symbol.uppercase()] ?: Format.pair(symbol)

    fun actionWord(action: String): String = when (action.uppercase()) {
        "BUY" -> "buy"
        "SELL" -> "sell"
        else -> "close"
    }

    /** Name, action word and, when present, the formatted price. */
    fun line(s: SignalItem): String = displayName(s.symbol) + ", " + actionWord(s.action) +
        s.price?.let { "" + Format.price(it) }.orEmpty()

    /** Flash card visible whenever a flash is set. */
    fun visible(flash: SignalItem?): Boolean = flash != null

    /** Settle fade complete (or negative elapsed time) → caller clears the flash. */
    fun cleared(elapsedMs: Long): Boolean = elapsedMs >= SignalFlash.TOTAL_MS || elapsedMs < 0
}
