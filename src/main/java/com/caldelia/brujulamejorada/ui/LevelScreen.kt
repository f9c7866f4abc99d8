/*
 * Shows a bubble level driven by a CompassEngine that the screen creates, starts and stops itself.
 * Each value from the engine's data flow recomposes the screen, which derives one level flag used
 * for both the bubble colour and the status text. The canvas paints a dark disc, an outline ring,
 * the bubble offset by roll and pitch, and then a centre cross.
 */
package com.caldelia.brujulamejorada.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldelia.brujulamejorada.data.CompassEngine
import kotlin.math.abs

@Composable
fun LevelScreen() {
    val ctx = LocalContext.current
    // remember keeps one engine across recompositions; without it, each new reading would build
    // another engine.
    val engine = remember { CompassEngine(ctx) }
    val data by engine.data.collectAsState()

    // Keyed on Unit, so start runs once when the screen enters composition and stop runs when it
    // leaves.
    DisposableEffect(Unit) {
        engine.start()
        onDispose { engine.stop() }
    }

    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Both angles must be strictly under 2°, so roll 1.5 with pitch -2.0 does not count as
            // level.
            val level = abs(data.rollDeg) < 2f && abs(data.pitchDeg) < 2f
            // Read here because the theme is only readable in composable code, not inside the
            // Canvas draw block.
            val ringColor = MaterialTheme.colorScheme.outline

            Canvas(modifier = Modifier.size(260.dp)) {
                val cx = center.x
                val cy = center.y
                val r = size.minDimension / 2f
                drawCircle(color = Color(0xFF1B2420), radius = r, center = Offset(cx, cy))
                drawCircle(color = ringColor, radius = r, center = Offset(cx, cy), style = Stroke(width = 2f))
                // mapeo simple: roll mueve x, pitch mueve y (±45° → ±0.28 × lado menor)
                val maxOffset = size.minDimension * 0.28f
                // Angles are clamped to ±45° and scaled linearly: with a 700 px side, maxOffset is
                // 196, so roll 22.5 moves the bubble 98 px right, and any roll past 45 stops at
                // 196.
                val bx = data.rollDeg.coerceIn(-45f, 45f) / 45f * maxOffset
                val by = data.pitchDeg.coerceIn(-45f, 45f) / 45f * maxOffset
                val bubbleColor = if (level) Color(0xFF4ADE80) else Color(0xFFFBBF24)
                drawCircle(color = bubbleColor, radius = size.minDimension * 0.09f, center = Offset(cx + bx, cy + by))
                // cruz central
                drawLine(ringColor, Offset(cx - 20f, cy), Offset(cx + 20f, cy), 2f)
                drawLine(ringColor, Offset(cx, cy - 20f), Offset(cx, cy + 20f), 2f)
            }

            Spacer(Modifier.height(16.dp))
            Text("Nivel", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("Roll %.1f° · Pitch %.1f°".format(data.rollDeg, data.pitchDeg), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(if (level) "✓ Nivelado" else "Ajusta el teléfono",
                color = if (level) Color(0xFF4ADE80) else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
