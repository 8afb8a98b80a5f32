package com.zenvovan.fm.listener.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
