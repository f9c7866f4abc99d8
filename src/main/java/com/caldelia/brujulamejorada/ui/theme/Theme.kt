/*
 * Wraps content in MaterialTheme with one fixed dark color scheme, so every composable inside
 * reads its colors from the private Scheme and never from a light or dynamic palette.
 */
package com.caldelia.brujulamejorada.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Tema oscuro fijo.
private val Scheme = darkColorScheme(
    primary = Color(0xFF4ADE80),
    onPrimary = Color(0xFF052E16),
    primaryContainer = Color(0xFF14532D),
    onPrimaryContainer = Color(0xFFBBF7D0),
    secondary = Color(0xFF38BDF8),
    onSecondary = Color(0xFF082F49),
    background = Color(0xFF0B0F0D),
    onBackground = Color(0xFFE8F5EC),
    surface = Color(0xFF121815),
    onSurface = Color(0xFFE8F5EC),
    surfaceVariant = Color(0xFF1B2420),
    onSurfaceVariant = Color(0xFFA8BDB0),
    error = Color(0xFFF87171),
    outline = Color(0xFF2A3A32),
    outlineVariant = Color(0xFF1F2C26)
)

@Composable
fun BrujulaMejoradaTheme(content: @Composable () -> Unit) {
    // The same Scheme is passed on every call, whatever the system dark mode setting. Typography
    // and shapes stay at MaterialTheme defaults.
    MaterialTheme(colorScheme = Scheme, content = content)
}
