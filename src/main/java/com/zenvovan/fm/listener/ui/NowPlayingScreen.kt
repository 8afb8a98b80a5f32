package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.AdItem
import com.zenvovan.fm.listener.CallInPhase
import com.zenvovan.fm.listener.CallInView
import com.zenvovan.fm.listener.ErrorKind
import com.zenvovan.fm.listener.Format
import com.zenvovan.fm.listener.MusicMix
import com.zenvovan.fm.listener.R
import com.zenvovan.fm.listener.SignalItem
import com.zenvovan.fm.listener.StationMessage

/** Small rounded LIVE / OFF AIR badge for the top bar. */
@Composable
fun LivePill(playing: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = if (playing) LocalSignalColors.current.live else Color.Gray,
        contentColor = Color.White,
    ) {
        Text(
            stringResource(if (playing) R.string.live else R.string.off_air),
            Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The Listen tab: player controls, music mix, volume, sleep timer, latest signal, ads and call-in. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingScreen(
    name: String, listenLang: String, playState: PlayState, volume: Float, sleepLeftSec: Long?,
    playError: ErrorKind?, item: SignalItem?,
    onPlay: () -> Unit, onVolume: (Float) -> Unit, onSleep: (Int?) -> Unit, onStop: () -> Unit, onOpenSignals: () -> Unit,
    flash: SignalItem?, reduceMotion: Boolean, notLive: Boolean, onDismissFlash: () -> Unit,
    ads: List<AdItem>, adsMuted: Boolean, onToggleAdMute: () -> Unit, live: Boolean,
    messages: List<StationMessage>, onCloseMessage: (String) -> Unit,
    signalsOnly: Boolean, onSignalsOnly: () -> Unit,
    callIn: CallInView, onCallIn: () -> Unit, onCallEnd: () -> Unit, onCallClose: () -> Unit,
    signalsOnlyOk: Boolean, musicLevel: Int, musicLevelOk: Boolean, onMusicLevel: (Int) -> Unit, onMusicMode: (Boolean) -> Unit,
) {
    // Which minute chip was tapped last; only shown as selected while a timer runs.
    var picked by remember { mutableStateOf<Int?>(null) }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.now_playing), style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary)
            Text(name, style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.listen_language, listenLang), style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            Row(Modifier.align(Alignment.CenterHorizontally), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Button(onPlay, Modifier.padding(vertical = 4.dp)) {
                    when (playState) {
                        PlayState.IDLE -> Icon(Icons.Outlined.PlayArrow, null)
                        PlayState.PLAYING -> Icon(Icons.Outlined.Pause, null)
                        PlayState.CONNECTING -> CircularProgressIndicator(Modifier.size(20.dp),
                            color = LocalContentColor.current, strokeWidth = 2.dp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(when (playState) {
                        PlayState.IDLE -> R.string.play
                        PlayState.PLAYING -> R.string.pause
                        PlayState.CONNECTING -> R.string.connecting
                    }))
                }
                OutlinedButton(onStop) { Text(stringResource(R.string.stop_all)) }
            }
            if (playError != null) ErrorCard(playError, onPlay)

            // Backing music on/off; the status text toggles signals-only too.
            if (playState != PlayState.IDLE && signalsOnlyOk) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = !signalsOnly, onCheckedChange = { onMusicMode(it) })
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(if (signalsOnly) R.string.music_paused_signals_on else R.string.music_on),
                        Modifier.clickable(onClick = onSignalsOnly), style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (musicLevelOk && !signalsOnly) {
                Column {
                    Text(stringResource(R.string.music_label), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.music_help), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Slider(value = MusicMix.toSlider(musicLevel), onValueChange = { onMusicLevel(MusicMix.fromSlider(it)) },
                        valueRange = 0f..1.5f, steps = 14)
                }
            }
            Column {
                Text(stringResource(R.string.volume), style = MaterialTheme.typography.titleSmall)
                Slider(value = volume, onValueChange = onVolume)
            }

            Column {
                Text(stringResource(R.string.sleep_timer), style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = sleepLeftSec == null, onClick = { picked = null; onSleep(null) },
                        label = { Text(stringResource(R.string.sleep_off)) })
                    listOf(15, 30, 60).forEach { n ->
                        FilterChip(selected = sleepLeftSec != null && picked == n, onClick = { picked = n; onSleep(n) },
                            label = { Text(stringResource(R.string.sleep_minutes, n)) })
                    }
                }
                if (sleepLeftSec != null) Text(stringResource(R.string.sleep_ends_in, Format.countdown(sleepLeftSec)),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Latest signal; tapping opens the Signals tab.
            if (item != null) {
                val c = LocalSignalColors.current
                val action = item.action.uppercase()
                Card(Modifier.fillMaxWidth().clickable(onClick = onOpenSignals)) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(when (action) { "BUY" -> R.string.buy; "SELL" -> R.string.sell; else -> R.string.close }),
                            style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
                            color = when (action) { "BUY" -> c.buy; "SELL" -> c.sell; else -> c.neutral })
                        Text(Format.pair(item.symbol), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Text(Format.price(item.price), style = NumberStyle)
                    }
                }
            }
            if (flash != null) SignalFlashCard(flash, reduceMotion, onDismiss = onDismissFlash)
            AdBox(ads = ads, muted = adsMuted, onToggleMute = onToggleAdMute, livePlayer = live,
                flash = if (notLive) flash else null, onDismissFlash = onDismissFlash)

            if (callIn.phase == CallInPhase.IDLE) {
                Button(onCallIn) {
                    Icon(Icons.Outlined.Mic, null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.call_in_button))
                }
            } else CallInCard(callIn, onCallEnd, onCallClose)
        }
        MessagesPanel(messages, onCloseMessage, Modifier.align(Alignment.TopEnd))
    }
}

/** The running call-in: one line of status per phase, End while recording, Close always. */
@Composable
private fun CallInCard(callIn: CallInView, onCallEnd: () -> Unit, onCallClose: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.call_in_title), style = MaterialTheme.typography.titleMedium)
            when (callIn.phase) {
                CallInPhase.NEED_MIC -> Text(callIn.message ?: stringResource(R.string.call_in_need_mic))
                CallInPhase.INTRO -> {
                    Text(stringResource(R.string.call_in_intro))
                    if (callIn.intro.isNotBlank()) Text(callIn.intro, style = MaterialTheme.typography.bodySmall)
                }
                CallInPhase.RECORDING -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(LocalSignalColors.current.live, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.call_in_recording, (callIn.elapsedMs / 1000).toInt()))
                    }
                    Button(onCallEnd) { Text(stringResource(R.string.call_in_end)) }
                }
                CallInPhase.UPLOADING -> {
                    Text(stringResource(R.string.call_in_uploading))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                CallInPhase.SENT -> Text(callIn.message ?: stringResource(R.string.call_in_sent))
                CallInPhase.ERROR -> Text(callIn.message ?: stringResource(R.string.call_in_error),
                    color = MaterialTheme.colorScheme.error)
                CallInPhase.IDLE -> {}
            }
            TextButton(onCallClose, Modifier.align(Alignment.End)) { Text(stringResource(R.string.call_in_close)) }
        }
    }
}
