package com.lanrivik.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF2A86DF),
    onPrimary = Color.White,
    background = Color(0xFFEDF4FC),
    onBackground = Color(0xFF10243A),
    surface = Color(0xFFF8FCFF),
    onSurface = Color(0xFF10243A),
    onSurfaceVariant = Color(0xFF4A6380),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF4A9BEA),
    onPrimary = Color.White,
    background = Color(0xFF060B14),
    onBackground = Color(0xFFE6EEF8),
    surface = Color(0xFF162133),
    onSurface = Color(0xFFE6EEF8),
    onSurfaceVariant = Color(0xFF9FB4CC),
)

/**
 * App theme; the chrome components pick their light or dark palette from the background set here.
 */
@Composable
fun LanriVikTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
