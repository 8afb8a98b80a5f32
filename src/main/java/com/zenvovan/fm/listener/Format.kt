package com.zenvovan.fm.listener

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Display formatters.
 */
object Format {

    /**
     * A quoted price for display. A raw Double carries binary-expansion tails, so it goes through
     * BigDecimal at a scale of 5 (HALF_UP), then trailing zeros are stripped and the result is
     * written without exponent notation. Null → "".
     */
    fun price(v: Double?): String = v?.let {
        BigDecimal(it).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros()
            .toPlainString()
    } ?: ""

    /**
     * Epoch time → display time in [tz] (defaults to the device zone). Values below 10^12 are taken
     * as seconds, larger ones as milliseconds; non-positive values give "".
     */
    fun time(epochMs: Long, tz: TimeZone = TimeZone.getDefault()): String {
        if (epochMs <= 0) return ""
        val f = SimpleDateFormat("", Locale.US)
        f.timeZone = tz
        val millis = if (epochMs < 1_000_000_000_000L) epochMs * 1000 else epochMs
        return f.format(Date(millis))
    }

    /** Seconds left → minutes and seconds. */
    fun countdown(secondsLeft: Long): String =
        "".format(secondsLeft / 60, secondsLeft % 60)

    /** A symbol as a pair: six-letter symbols are split after the third letter. */
    fun pair(sym: String): String {
        if ('/' in sym) return sym
        if (sym.endsWith("") && sym.length > 4) return sym.dropLast(4) + ""
        if (sym.length == 6 && sym.all { it.isLetter() }) return sym.take(3) + "/" + sym.drop(3)
        return sym
    }
}
