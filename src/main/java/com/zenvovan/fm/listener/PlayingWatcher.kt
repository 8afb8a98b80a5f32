package com.zenvovan.fm.listener

import androidx.compose.runtime.snapshotFlow
import com.zenvovan.fm.listener.ui.PlayState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Watches the activity's station and whether it is playing, handing each change
 * (the latest one wins) to the playing-change handler.
 */
internal class PlayingWatcher(private val activity: MainActivity) {

    suspend fun watch(scope: CoroutineScope) {
        // Emits only when the station/playing pair changes, and collectLatest cancels a
        // still-running handler as soon as a newer pair arrives.
        snapshotFlow { activity.s.station to (activity.s.playState == PlayState.PLAYING) }
            .collectLatest(playingChangeHandler(scope))
    }

    /** Each station/playing change runs the activity's live-update loop for it. */
    private fun playingChangeHandler(scope: CoroutineScope): suspend (Pair<Station?, Boolean>) -> Unit =
        { activity.watchPlaying(scope, it) }

}
