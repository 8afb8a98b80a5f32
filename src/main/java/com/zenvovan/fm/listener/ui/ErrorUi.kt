/*
 * Maps each streaming ErrorKind to an icon and a pair of string resource ids, then renders that
 * mapping as an error-coloured card. ErrorCard looks up the mapping through ErrorUi.of, resolves
 * both ids with stringResource, and adds a retry button only when a callback is passed. Passing
 * null for onRetry gives a card with no action.
 */
package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.ErrorKind
import com.zenvovan.fm.listener.R

/** Streaming error presentation: an icon plus title and body resource ids. */
internal data class ErrorUi(val icon: ImageVector, val title: Int, val body: Int) {
    /**
     * The when has no else branch, so it compiles only while every ErrorKind case is listed, and a
     * new case must get a row here.
     */
    companion object {
        fun of(kind: ErrorKind): ErrorUi = when (kind) {
            ErrorKind.WRONG_PASSCODE -> ErrorUi(Icons.Outlined.Key, R.string.err_wrong_title, R.string.err_wrong_body)
            ErrorKind.STATION_FULL -> ErrorUi(Icons.Outlined.Groups, R.string.err_full_title, R.string.err_full_body)
            ErrorKind.RATE_LIMITED -> ErrorUi(Icons.Outlined.HourglassTop, R.string.err_rate_title, R.string.err_rate_body)
            ErrorKind.OFFLINE -> ErrorUi(Icons.Outlined.WifiOff, R.string.err_offline_title, R.string.err_offline_body)
            // These ids use the no_station_found prefix rather than the err_ prefix the other rows
            // follow.
            ErrorKind.NO_STATION_FOUND -> ErrorUi(Icons.Outlined.SearchOff, R.string.no_station_found_title, R.string.no_station_found_body)
            ErrorKind.PASSCODE_DISABLED -> ErrorUi(Icons.Outlined.Block, R.string.err_disabled_title, R.string.err_disabled_body)
            ErrorKind.HOST_OFFLINE -> ErrorUi(Icons.Outlined.CloudOff, R.string.err_host_offline_title, R.string.err_host_offline_body)
        }
    }
}

/** The error card: icon, title and body for [kind], with a retry button when [onRetry] is given. */
@Composable
fun ErrorCard(kind: ErrorKind, onRetry: (() -> Unit)?, modifier: Modifier = Modifier) {
    val e = ErrorUi.of(kind)
    // The caller's modifier comes first and fillMaxWidth is added after it. The container and
    // content colours come from the theme's error roles, and the Icon and Texts inherit that
    // content colour because they set none.
    Card(
        modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The null description keeps the icon out of screen-reader output; the title and body
            // carry the meaning.
            Icon(e.icon, null)
            // weight(1f) gives the text column all width left after the icon and spacing, so long
            // text wraps instead of pushing the card wider.
            Column(Modifier.weight(1f)) {
                Text(stringResource(e.title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(e.body), style = MaterialTheme.typography.bodyMedium)
                // The button is shown only for a non-null callback and sits at the end edge of the
                // column, under the body.
                if (onRetry != null) TextButton(onRetry, Modifier.align(Alignment.End)) { Text(stringResource(R.string.retry)) }
            }
        }
    }
}
