package com.zenvovan.fm.listener

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the paused main looper (its clock moves with it) in [stepMs] steps, while IO threads
 *  work in real time, until [cond] holds; fails after [timeoutMs] of real time. */
fun waitFor(timeoutMs: Long = 15_000, stepMs: Long = 100, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
}

/** [waitFor] with a long bound, then lets Compose draw a few frames (for tests that stop its clock). */
fun ComposeTestRule.settle(cond: () -> Boolean) { waitFor(30_000, cond = cond); mainClock.advanceTimeBy(500) }

/** The device's "remove animations" setting, read by the app as reduce motion: the playing ad's
 *  wave bars would otherwise keep Compose busy for ever. */
fun animationsOff() =
    Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)

/** [animationsOff] as a rule, for test classes that need nothing else set before launch. */
class AnimationsOff : ExternalResource() {
    override fun before() { animationsOff() }
}
