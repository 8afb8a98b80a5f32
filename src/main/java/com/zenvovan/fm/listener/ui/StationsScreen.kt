package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.R
import com.zenvovan.fm.listener.SavedStation

/** Saved stations in the order given (newest first); the joined one is marked and cannot be re-picked. */
@Composable
fun StationsScreen(saved: List<SavedStation>, currentPasscode: String?, onPick: (SavedStation) -> Unit,
                   broadcastLanguage: String?, onLeave: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        if (currentPasscode != null) item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (broadcastLanguage != null) Text("${stringResource(R.string.broadcast_language)}: $broadcastLanguage",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onLeave) { Text(stringResource(R.string.leave)) }
            }
        }
        if (saved.isEmpty()) item {
            Text(stringResource(R.string.stations_empty), Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        items(saved) { st ->
            val current = st.passcode == currentPasscode
            ListItem(
                headlineContent = { Text(st.name) },
                supportingContent = { Text(st.passcode, style = NumberStyle) },
                trailingContent = {
                    if (current) Text(stringResource(R.string.current), color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge)
                    else TextButton({ onPick(st) }) { Text(stringResource(R.string.listen)) }
                },
                modifier = Modifier.fillMaxWidth().clickable(enabled = !current) { onPick(st) },
            )
        }
    }
}
