package com.zenvovan.fm.listener

import android.os.Looper
import java.time.Duration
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
