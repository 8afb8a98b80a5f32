/*
 * Snapshot of call-in progress that CallInSession passes to its onView callback.
 */
package com.zenvovan.fm.listener

data class CallInView(
    val phase: CallInPhase = CallInPhase.IDLE,
    val intro: String = "",
    val elapsedMs: Long = 0,
    val message: String? = null,
)
