package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenvovan.fm.listener.StationBrand

/**
 * App color schemes and typography.
 *
 * Station branding only retunes primary/secondary, via [branded] below.
 * [SignalColors] is the one non-M3 exception, provided via CompositionLocal so
 * it follows the theme-resolved Light/Dark pick rather than calling
 * isSystemInDarkTheme() independently.
 */

val LocalSignalColors: ProvidableCompositionLocal<SignalColors> = staticCompositionLocalOf {
    // Fallback outside a theme — CompositionLocalProvider below always
    // overrides this with the theme-appropriate value.
    SignalColors(buy = Brand.Buy, sell = Brand.Sell, neutral = Color.Gray, live = Brand.Live)
}

/**
 * Light uses navy as primary; Dark flips to gold as primary, so branding replaces different base
 * colors per mode.
 */
private val Light = lightColorScheme(
    primary = Brand.Navy, onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE4FF), onPrimaryContainer = Brand.Night,
    secondary = Brand.GoldDeep, onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE08A), onSecondaryContainer = Color(0xFF261A00),
    tertiary = Color(0xFF00695C),
    error = Color(0xFFB3261E),
    errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
    background = Brand.Paper, onBackground = Color(0xFF111827),
    surface = Color.White, onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE6E9F2), onSurfaceVariant = Color(0xFF4B5563),
    surfaceContainer = Color(0xFFEEF1F8),
    surfaceContainerHigh = Color(0xFFE8ECF5),
    outline = Color(0xFF9CA3AF),
)

private val Dark = darkColorScheme(
    primary = Brand.Gold, onPrimary = Color(0xFF261A00),
    primaryContainer = Color(0xFF3A2E00), onPrimaryContainer = Color(0xFFFFE08A),
    secondary = Brand.Teal, onSecondary = Color(0xFF00201C),
    secondaryContainer = Color(0xFF113A44), onSecondaryContainer = Color(0xFFB2F5EA),
    tertiary = Color(0xFF8FB4FF),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF93000A), onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF060E21), onBackground = Color(0xFFE5E7EB),
    surface = Brand.Night, onSurface = Color(0xFFE5E7EB),
    surfaceVariant = Color(0xFF1C2D55), onSurfaceVariant = Color(0xFFAEB7CC),
    surfaceContainer = Color(0xFF0F2148),
    surfaceContainerHigh = Color(0xFF16295A),
    outline = Color(0xFF4B5B80),
)

/**
 * Styles not listed in AppTypography keep these Material3 defaults.
 */
private val base = Typography()

val AppTypography = Typography(
    displaySmall = base.displaySmall.copy(fontWeight = FontWeight.Black, letterSpacing = 1.sp),
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp),
)

/** Monospace style for numbers. */
val NumberStyle = TextStyle(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium, fontSize = 14.sp)

/**
 * mode defaults to SYSTEM and brand to null, which gives the unbranded scheme following the device
 * setting.
 */
@Composable
fun ZenvoVanTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    brand: StationBrand? = null,
    content: @Composable () -> Unit,
) {
    // Resolved once here; both the signal palette and the color scheme read this value, so they
    // never disagree.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Derived from the SAME resolved `dark` as the color scheme — NOT
    // isSystemInDarkTheme() directly — so a forced Light/Dark mode keeps the
    // signal colors in step with the color scheme.
    val sig = if (dark) SignalColors(
        buy = Color(0xFF4ADE80), sell = Color(0xFFF87171),
        neutral = Color(0xFFAEB7CC), live = Brand.Live,
    ) else SignalColors(
        buy = Brand.Buy, sell = Brand.Sell, neutral = Color(0xFF6B7280), live = Brand.Live,
    )
    // The provider wraps MaterialTheme so everything in content sees both the signal colors and
    // the scheme.
    CompositionLocalProvider(LocalSignalColors provides sig) {
        MaterialTheme(
            colorScheme = branded(if (dark) Dark else Light, brand),
            typography = AppTypography,
            content = content,
        )
    }
}

/** Retunes primary/secondary (and their on-colors) from the station brand.
 *  Null = no override. */
fun branded(base: ColorScheme, brand: StationBrand?): ColorScheme {
    /** Whichever of black / white reads better as text over [c] (relative luminance). */
    fun on(c: Color): Color = if (c.luminance() > 0.5f) Color.Black else Color.White

    // A null brand returns the base scheme as is; a brand with both fields null also returns it
    // unchanged.
    brand ?: return base
    // Each field overrides on its own, so a brand may set only primary or only secondary.
    var s = base
    brand.primary?.let {
        // Color(Int) reads the value as 0xAARRGGBB: 0xFF1E3A8A is opaque, but 0x1E3A8A has zero
        // alpha and draws fully transparent.
        val c = Color(it.toInt())
        // onPrimary is recomputed so text stays legible on the brand color; e.g. white (luminance
        // 1.0) gets black text. Container colors keep the base scheme's values.
        s = s.copy(primary = c, onPrimary = on(c))
    }
    brand.secondary?.let {
        val c = Color(it.toInt())
        s = s.copy(secondary = c, onSecondary = on(c))
    }
    return s
}
