package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ===== AMOLED Palette =====
// Near-black foundations
val AmoledBlack = Color(0xFF030504)
/**
 * Values are ARGB; a leading FF keeps these surfaces fully opaque.
 */
val AmoledSurface = Color(0xFF0A0F0C)
val AmoledSurfaceElevated = Color(0xFF111A14)
val AmoledCard = Color(0xFF0D1410)
val AmoledCardBorder = Color(0xFF1B2B20)
val BorderDim = Color(0xFF1A261E)

// Neon accent details
val NeonGreen = Color(0xFF00FF66)               // Bright neon
val NeonBright = Color(0xFF39FF84)              // Lighter neon
val NeonDark = Color(0xFF00B347)                // Deeper neon
/**
 * Alpha byte 0x59 is 89 of 255, about 35% opacity, so whatever lies beneath shows through the
 * glow.
 */
val NeonGlow = Color(0x5900FF66)                // Translucent neon

// Text colors
val TextMain = Color(0xFFF0FDF4)                // Primary text - near white
val TextMuted = Color(0xFF86A090)               // Secondary text - muted gray
val TextDim = Color(0xFF4F6858)                 // Tertiary text - dimmer

// Status colors
val DangerRed = Color(0xFFFF3366)               // Errors
val WarningYellow = Color(0xFFFFB703)           // Warnings
val InfoBlue = Color(0xFF00B4D8)                // Info
