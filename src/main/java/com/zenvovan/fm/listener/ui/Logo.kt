/*
 * Draws a round station logo. BrandLogo downloads an image from an https URL off the main thread
 * and shows it clipped to a circle. Until the image arrives, or when the fetch fails, is refused
 * or decodes to nothing, it draws LogoMark instead. LogoMark paints a dark disc with a gold dot
 * and three arcs over it.
 */
package com.zenvovan.fm.listener.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Fallback mark until the station artwork loads. */
@Composable
fun LogoMark(size: Dp = 72.dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // Every size below is a fraction of the smaller side. At s = 100 px the dot has radius
        // 8.5, sits 8 below centre, and the strokes are 6 wide.
        val s = this.size.minDimension
        drawCircle(Brand.Night)
        val bx = center.x
        val by = center.y + s * 0.08f
        drawCircle(Brand.Gold, radius = s * 0.085f, center = Offset(bx, by))
        val sw = s * 0.06f
        // Each pair is a radius fraction and an alpha, so the arcs grow and fade: radii 20, 31 and
        // 42 at s = 100. The 215° to 325° sweep centres them on the top of the dot.
        listOf(0.20f to 1f, 0.31f to 0.8f, 0.42f to 0.55f).forEach { (f, a) ->
            val r = s * f
            drawArc(
                color = Brand.Gold.copy(alpha = a),
                startAngle = 215f, sweepAngle = 110f, useCenter = false,
                topLeft = Offset(bx - r, by - r), size = Size(r * 2, r * 2),
                style = Stroke(width = sw, cap = StrokeCap.Round)
            )
        }
    }
}

@Composable
fun BrandLogo(url: String?, size: Dp = 72.dp, modifier: Modifier = Modifier) {
    // Keyed on url, so a new URL restarts the load, and the state starts at null so the fallback
    // shows first.
    val img by produceState<ImageBitmap?>(null, url) {
        value = if (url == null || !url.startsWith("https://")) null else
            withContext(Dispatchers.IO) {
                // Any exception, such as a bad URL, a timeout or an IO error, becomes null through
                // getOrNull.
                runCatching {
                    val c = (URL(url).openConnection()
                        as HttpURLConnection).apply {
                        connectTimeout = 6000; readTimeout = 6000
                    }
                    // A response that declares more than 2,000,000 bytes is dropped before its
                    // body is read.
                    if (c.contentLengthLong > 2_000_000) { c.disconnect(); null }
                    else c.inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                }.getOrNull()
            }
    }
    // A local copy lets the null check smart-cast the delegated value.
    val bmp = img
    if (bmp == null) LogoMark(size, modifier)
    else Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = modifier.size(size).clip(CircleShape)
    )
}
