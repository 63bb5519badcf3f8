/*
 * Wraps content in a Material 3 theme that always uses one dark color scheme built from the AMOLED
 * palette, with no light variant.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here, such as tertiary, keep the dark defaults that darkColorScheme supplies.
 */
private val DarkColorScheme = darkColorScheme(
    primary = NeonGreen,
    onPrimary = Color.Black,
    primaryContainer = AmoledSurfaceElevated,
    onPrimaryContainer = NeonBright,
    secondary = NeonBright,
    onSecondary = Color.Black,
    background = AmoledBlack,
    onBackground = TextMain,
    surface = AmoledSurface,
    onSurface = TextMain,
    surfaceVariant = AmoledCard,
    onSurfaceVariant = TextMuted,
    error = DangerRed,
    onError = Color.White,
    outline = BorderDim
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
