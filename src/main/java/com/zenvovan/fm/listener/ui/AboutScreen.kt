package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.R

/** App name, version, a short description and the not-financial-advice disclaimer. */
@Composable
fun AboutScreen(version: String, onBack: () -> Unit) {
    // Edge-to-edge is on and nothing above pads this screen, so it keeps clear of the system bars itself.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onBack, Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.close))
        }
        LogoMark()
        Text(stringResource(R.string.about_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
        Text(stringResource(R.string.version, version), style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(R.string.about_body), Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center)
        Text(stringResource(R.string.about_disclaimer), Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}
