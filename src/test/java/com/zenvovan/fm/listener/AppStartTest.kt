package com.zenvovan.fm.listener

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0)
    val host = Host()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenJoinScreen() {
        rule.onNodeWithText("Loading…").assertExists()
        waitFor { !rule.activity.s.splash }
        rule.onNodeWithText("Join a station").assertExists()
        rule.onNodeWithText("Passcode").assertExists()
        rule.onNodeWithText("Join").assertExists()
    }
}
