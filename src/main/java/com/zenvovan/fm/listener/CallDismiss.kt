package com.zenvovan.fm.listener

import kotlinx.coroutines.delay

/** Auto-dismiss the call-in card after a few seconds, if it's still the one shown. */
class CallDismiss(private val view: CallInView, private val activity: MainActivity) {
    suspend fun run() {
        // Sent cards close sooner than cards in any other phase.
        delay(if (view.phase == CallInPhase.SENT) CallIn.AUTO_CLOSE_SENT_MS else CallIn.AUTO_CLOSE_ERROR_MS)
        // An identity check is used, so a newer card that compares equal is never dismissed by
        // this timer.
        if (activity.s.callIn === view) activity.dismissCall()
    }
}
