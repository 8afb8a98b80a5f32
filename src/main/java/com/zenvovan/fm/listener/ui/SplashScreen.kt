package com.zenvovan.fm.listener.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenvovan.fm.listener.R

/** Shown while the app restores its state: the mark, name, tagline and a spinner on night blue. */
@Composable
fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(Brand.Night), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            LogoMark(96.dp)
            Text(stringResource(R.string.app_name), color = Brand.Gold, style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.tagline), color = Color.White, style = MaterialTheme.typography.bodyLarge)
            CircularProgressIndicator(color = Brand.Gold)
            Text(stringResource(R.string.splash_loading), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
