package com.zenvovan.fm.listener.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.provider.Settings
import android.view.SurfaceView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenvovan.fm.listener.AdItem
import com.zenvovan.fm.listener.AdPlayback
import com.zenvovan.fm.listener.AdPlaybackPolicy
import com.zenvovan.fm.listener.AdsLogic
import com.zenvovan.fm.listener.AudioWaves
import com.zenvovan.fm.listener.Format
import com.zenvovan.fm.listener.R
import com.zenvovan.fm.listener.SignalFlash
import com.zenvovan.fm.listener.SignalItem
import com.zenvovan.fm.listener.SignalOverlay
import com.zenvovan.fm.listener.StationMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Signal refresh: spring the flip back to face and, concurrently, spring the
 * scale of the values in, so the refresh visibly does something.
 *
 * The scale half runs in a child coroutine so both animations play together.
 */
private suspend fun CoroutineScope.signalFlashAnimation(
    flip: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
): AnimationResult<Float, AnimationVector1D> {
    // launch returns at once, so the flip below starts without waiting for scale.
    launch { scale.animateTo(1f, spring(0.5f, 220f)) }
    // Only the flip's result is returned; the scale child is not awaited here.
    return flip.animateTo(0f, spring(0.55f, 160f))
}

/** Whether the system "remove animations" setting is on (animator duration
 *  scale 0). Read once and remembered; any failure counts as "off". */
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    return remember {
        // getFloat returns the 1f default when the setting is absent. Any exception from reading
        // it also counts as motion allowed.
        runCatching {
            // Animator duration scale 0 = "remove animations" (Developer options).
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }.getOrDefault(false)
    }
}

/**
 * Card for a live signal: flips and scales in, pulses an accent-colored glow
 * for about 5 s and tilts slightly while pulsing. Reduced motion skips the
 * entrance, the pulse and the tilt.
 *
 * @param frozen when true the card starts settled, without the entrance animation.
 * @param onDismiss called when the card is tapped.
 */
@Composable
fun SignalFlashCard(
    s: SignalItem,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    frozen: Boolean = false,
    onDismiss: () -> Unit = {},
) {
    val c = LocalSignalColors.current
    val action = s.action.uppercase()
    // The action is compared in upper case, so "buy" and "Buy" match as well. Any value other than
    // BUY or SELL gets the neutral color and the close label.
    val accent = when (action) {
        "BUY" -> c.buy
        "SELL" -> c.sell
        else -> c.neutral // CLOSE
    }

    // Entrance flip (rotateX) + scale, re-run per signal (keyed by id).
    // Reduced motion or `frozen` start the card already settled.
    val settled = reduceMotion || frozen
    // The flip and scale start values are chosen once per signal id, so a later change to
    // reduceMotion or frozen does not move an already running card back to 90° or 0.82. A new id
    // starts a fresh pair of Animatables.
    val flip = remember(s.id) { Animatable(if (settled) 0f else 90f) }
    val scale = remember(s.id) { Animatable(if (settled) 1f else 0.82f) }
    // The glow pulses for about 5 s after the entrance, then rests.
    var pulsing by remember(s.id) { mutableStateOf(!reduceMotion) }
    LaunchedEffect(s.id, settled) {
        if (settled) return@LaunchedEffect
        // coroutineScope waits until both 550 ms animations finish. The 5 s delay therefore starts
        // after the entrance, and the pulse stops about 5.55 s after the card appears. A new id or
        // a new settled value cancels the whole sequence.
        coroutineScope {
            launch { flip.animateTo(0f, tween(550, easing = LinearEasing)) }
            launch { scale.animateTo(1f, tween(550, easing = LinearEasing)) }
        }
        delay(SignalFlash.PULSE_MS)
        pulsing = false
    }

    // Looping glow pulse and tilt, applied only while pulsing.
    val inf = rememberInfiniteTransition(label = "flash")
    val glowPulse by inf.animateFloat(
        0.25f, 1f,
        infiniteRepeatable(tween(650, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow",
    )
    val tiltSwing by inf.animateFloat(
        -8f, 8f,
        infiniteRepeatable(tween(1_600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "tilt",
    )
    // At rest the glow is fixed at 0.15, which gives a shadow of 6 + 22 × 0.15 = 9.3 dp, a 1.725
    // dp ring and a ring alpha of about 0.45. At the peak of the pulse (1.0) these are 28 dp, 3 dp
    // and fully opaque. With reduced motion, pulsing is false from the start, so the card always
    // uses the rest values.
    val glow = if (pulsing) glowPulse else 0.15f
    // The Y tilt swings between -8° and 8° every 1.6 s. It is zeroed when the pulse ends or when
    // motion is reduced.
    val tilt = if (pulsing && !reduceMotion) tiltSwing else 0f

    val density = LocalDensity.current.density
    val shape = RoundedCornerShape(22.dp)
    val actionText = stringResource(
        when (action) {
            "BUY" -> R.string.buy
            "SELL" -> R.string.sell
            else -> R.string.close
        },
    )
    // The screen reader announces this combined sentence for the card, not the separate texts.
    val a11y = stringResource(
        R.string.flash_a11y,
        actionText,
        Format.pair(s.symbol),
        Format.price(s.price),
    )
    // graphicsLayer comes before border, clip and background, so rotation and scale transform the
    // ring and the gradient as one unit. Its own clip stays off so the colored shadow is not cut
    // off.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                rotationX = flip.value
                rotationY = tilt
                scaleX = scale.value
                scaleY = scale.value
                // cameraDistance is in pixels, so it is scaled by density to give the same
                // perspective on every screen. A larger distance keeps the 90° start of the flip
                // from distorting too much.
                cameraDistance = 14f * density
                // Accent-colored shadow whose size follows the glow.
                shadowElevation = (6f + 22f * glow) * density
                this.shape = shape
                clip = false // shadow paints outside the card
                ambientShadowColor = accent
                spotShadowColor = accent
            }
            // Accent ring whose width and alpha follow the glow.
            .border((glow * 1.5 + 1.5).dp, accent.copy(alpha = 0.35f + glow * 0.65f), shape)
            .clip(shape) // gradient stays inside the rounded card
            .background(
                // Accent fading into Night across the card.
                Brush.linearGradient(
                    listOf(
                        accent,
                        lerp(accent, Brand.Night, 0.55f),
                        Brand.Night,
                    ),
                ),
            )
            .clickable(onClick = onDismiss)
            // Polite live region: announced when the screen reader is idle.
            .semantics(mergeDescendants = false) {
                contentDescription = a11y
                liveRegion = LiveRegionMode.Polite
            }
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // Header row: bolt, title, time. The bolt's opacity follows the glow.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Bolt,
                contentDescription = null, // decorative
                modifier = Modifier
                    .size(18.dp)
                    .graphicsLayer { alpha = 0.5f + glow * 0.5f },
                tint = Brand.Gold,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.flash_title).uppercase(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                color = Brand.Gold,
            )
            Icon(
                Icons.Outlined.Schedule,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.size(14.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text(
                Format.time(s.at),
                style = MaterialTheme.typography.labelMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
        }

        // U+2066/U+2069 isolate the pair and the price so their reading
        // order is kept in right-to-left locales.
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                actionText,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "\u2066${Format.pair(s.symbol)}\u2069",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Text(
            "\u2066@ ${Format.price(s.price)}\u2069",
            color = Color.White,
            style = NumberStyle.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.flash_disclaimer),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.75f),
        )
    }
}

/** Opaque linear mix of [a] toward [b] by [t]. */
private fun lerp(a: Color, b: Color, t: Float): Color =
    Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = 1f,
    )

/** Ad box, shown when [AdsLogic.showBox] allows it for [ads] and [flash].
 *  Ads play through [AdPlayback] only while [livePlayer]; otherwise a video
 *  ad shows a placeholder. Audio ads show animated wave bars. [flash] is
 *  drawn on top of the box content and dismissed with [onDismissFlash]. */
@Composable
fun AdBox(
    ads: List<AdItem>,
    muted: Boolean,
    // Toggles ad mute only.
    onToggleMute: () -> Unit,
    livePlayer: Boolean,
    modifier: Modifier = Modifier,
    flash: SignalItem? = null,
    onDismissFlash: () -> Unit = {},
) {
    AnimatedVisibility(
        visible = AdsLogic.showBox(ads, flash),
        modifier = modifier,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // Each new ads list resets the current ad to its first item until the player reports
        // another one.
        var nowAd by remember(ads) { mutableStateOf(ads.firstOrNull()) }
        // Play state reported by the player; the wave animates only while an ad plays.
        var adPlaying by remember(ads) { mutableStateOf(!livePlayer) }
        // This is read once each time the box enters composition.
        val waveMotion = !rememberReduceMotion()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            if (ads.isNotEmpty()) {
                // The real player and its surface exist only while the station plays.
                if (livePlayer) {
                    // One callback updates both the current ad and the play state, so they always
                    // change together.
                    AdVideo(ads, muted) { ad, playing ->
                        nowAd = ad; adPlaying = playing
                    }
                } else if (!AdsLogic.isAudio(nowAd)) {
                    // Without a live player a video ad shows a placeholder.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.linearGradient(listOf(Brand.Navy, Brand.Night))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            LogoMark(56.dp)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                stringResource(R.string.ad_preview),
                                style = MaterialTheme.typography.titleSmall,
                                color = Brand.Gold,
                            )
                        }
                    }
                }
                // An audio ad is shown as an equalizer, animated only while it plays.
                if (AdsLogic.isAudio(nowAd)) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.linearGradient(listOf(Brand.Navy, Brand.Night))),
                        contentAlignment = Alignment.Center,
                    ) {
                        AudioWaveBars(
                            active = adPlaying && livePlayer && waveMotion,
                            color = Brand.Gold,
                            modifier = Modifier
                                .fillMaxWidth(0.8f)
                                .height(72.dp)
                                .semantics(mergeDescendants = false) {
                                    contentDescription = "Audio ad playing"
                                },
                        )
                    }
                }
                // "ADS" badge
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.55f),
                ) {
                    Text(
                        text = stringResource(R.string.ad_label),
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Cream72,
                    )
                }
                // Mute toggle: label and icon follow the mute state.
                val muteLabel = stringResource(
                    if (muted) R.string.ad_unmute else R.string.ad_mute,
                )
                FilledTonalIconButton(
                    onClick = onToggleMute,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(36.dp)
                        .semantics(mergeDescendants = false) { contentDescription = muteLabel },
                ) {
                    Icon(
                        imageVector = if (muted) Icons.AutoMirrored.Outlined.VolumeOff
                        else Icons.AutoMirrored.Outlined.VolumeUp,
                        contentDescription = null, modifier = Modifier.size(18.dp),
                    )
                }
            } else {
                // With no ads, the box can still be open because of a flash. It then shows only
                // the gradient, with the overlay on top.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(listOf(Brand.Navy, Brand.Night))),
                )
            }
            // Signal overlay centered over the box; tapping it dismisses the flash.
            if (flash != null) AdsBoxSignalOverlay(
                s = flash,
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                onDismiss = onDismissFlash,
            )
        }
    }
}

/** Compact signal overlay drawn inside the open ad box: action word in the
 *  signal color and the [SignalOverlay.line] text. Tapping it calls [onDismiss]. */
@Composable
fun AdsBoxSignalOverlay(
    s: SignalItem,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
) {
    val c = LocalSignalColors.current
    val action = s.action.uppercase()
    val actionColor = when (action) {
        "BUY" -> c.buy
        "SELL" -> c.sell
        else -> c.neutral
    }
    // Shared text used both on screen and as the accessibility label.
    val line = SignalOverlay.line(s)
    // Both the clip and the border use the same shape, so the dark fill and the colored ring line
    // up at the corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.78f))
            .border(2.dp, actionColor, shape)
            .clickable(onClick = onDismiss)
            .semantics(mergeDescendants = false) {
                contentDescription = line
                liveRegion = LiveRegionMode.Polite
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = action,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Black,
            color = actionColor,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = line,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            textAlign = TextAlign.Center,
        )
    }
}

/** Ad playback surface driven by [AdPlayback]. Renders nothing when
 *  [AdPlaybackPolicy.shouldKeepPlayer] rejects [ads]. [onState] reports the
 *  current ad and whether it is playing. */
@Composable
private fun AdVideo(
    ads: List<AdItem>,
    muted: Boolean,
    onState: (AdItem?, Boolean) -> Unit = { _, _ -> },
) {
    val ctx = LocalContext.current.applicationContext
    // Returning before the effects means that when the policy turns false, this composable leaves
    // composition. That runs the listener removal and the surface onRelease.
    if (!AdPlaybackPolicy.shouldKeepPlayer(ads)) return
    // Keyed on the ads list, so a new list calls ensure again. The old listener is removed and a
    // new one is added.
    DisposableEffect(ads) {
        AdPlayback.ensure(ctx, ads)
        // The listener maps the reported index into the list it was created with. An index outside
        // that list reports a null ad.
        val l: (Int, Boolean) -> Unit = { i, playing -> onState(ads.getOrNull(i), playing) }
        AdPlayback.addStateListener(l)
        onDispose { AdPlayback.removeStateListener(l) }
    }
    // This runs on first composition too, so the player always starts with the current mute state.
    LaunchedEffect(muted) { AdPlayback.setMuted(muted) }
    // The surface is attached once, when the view is created. It is cleared when the view is
    // released.
    AndroidView(
        factory = { context -> SurfaceView(context).also { AdPlayback.attachSurface(it) } },
        modifier = Modifier.fillMaxSize(),
        onRelease = { AdPlayback.clearSurface() },
    )
}

/** Up to three station messages, each with a close button. Slides in from
 *  the side while there are messages. */
@Composable
fun MessagesPanel(
    messages: List<StationMessage>,
    onClose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        visible = messages.isNotEmpty(),
        modifier = modifier,
        enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
        exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
    ) {
        Column(
            modifier = Modifier
                .padding(top = 8.dp, end = 8.dp)
                .widthIn(max = 300.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first three messages are shown. The rest stay in the list and move up as
            // messages are closed by id.
            messages.take(3).forEach { m ->
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp,
                    shadowElevation = 6.dp,
                ) {
                    Column(Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank sender shows the fixed word "Station".
                            Text(
                                text = m.from.ifBlank { "Station" },
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f),
                            )
                            IconButton(
                                onClick = { onClose(m.id) },
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(
                                    Icons.Outlined.Close, stringResource(R.string.dismiss),
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                        // The title row is skipped when the title is null. An empty title still
                        // renders an empty Text.
                        m.title?.let {
                            Text(
                                text = it,
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                        Text(
                            text = m.text,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bar equalizer drawn on a Canvas; the bar levels come from [AudioWaves].
 * Runs the frame clock only while [active].
 */
@Composable
fun AudioWaveBars(
    active: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    bars: Int = AudioWaves.BARS,
) {
    // Milliseconds since the animation started; no frame loop runs while inactive.
    var t by remember { mutableStateOf(0L) }
    // Each change of active restarts this effect. Turning it off cancels the loop, and t keeps its
    // last value.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first frame time becomes the origin, so t starts at 0 on every activation.
        val start = withFrameMillis { it }
        // Writing t every frame triggers a recomposition of this composable on every frame while
        // active.
        while (true) withFrameMillis { t = it - start }
    }
    // Levels are recomputed on each recomposition. The active flag is passed so the levels can
    // differ when the loop is stopped.
    val lv = AudioWaves.levels(t, bars, active)
    Canvas(modifier = modifier) {
        // Each bar slot is width / bars, and the gap is 35% of one slot. For a width of 240 with
        // 24 bars, the slot is 10, the gap is 3.5 and each bar is (240 − 3.5 × 23) / 24 ≈ 6.65, so
        // 24 bars plus 23 gaps fill exactly 240. bars must be positive.
        val gap = size.width / bars * 0.35f
        val w = (size.width - gap * (bars - 1)) / bars
        lv.forEachIndexed { i, v ->
            val h = size.height * v
            // A bar's height is level × height, centered vertically. Its alpha runs from 0.55 at
            // level 0 to 1 at level 1, so levels are expected in 0..1.
            drawRoundRect(
                color = color.copy(alpha = 0.55f + 0.45f * v),
                topLeft = Offset(i * (w + gap), (size.height - h) / 2f),
                size = Size(w, h),
                cornerRadius = CornerRadius(w / 2f, w / 2f),
            )
        }
    }
}
