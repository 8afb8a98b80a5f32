package com.zenvovan.fm.listener

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the app in Robolectric with the stand-ins running: prints the screen's texts and saves a screenshot. */
@RunWith(AndroidJUnit4::class)
class Start {
    /**
     * Order 0 runs Host before the activity rule, so the settings are in place when MainActivity
     * starts.
     */
    @get:Rule(order = 0)
    val host = Host()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("box ${host.box.url}, firestore ${host.firestore.url}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the splash passes
        rule.waitForIdle()
        // The unmerged tree also lists texts that merging would fold into a parent, and each text
        // of a node prints on its own line.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("screen: $it") }
        // Without the robolectric.graphicsMode property the mode is LEGACY, and any mode but
        // NATIVE ends the test here with no screenshot.
        if (GraphicsMode.Mode.valueOf(System.getProperty("robolectric.graphicsMode", "LEGACY")) != GraphicsMode.Mode.NATIVE) return
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }
}
