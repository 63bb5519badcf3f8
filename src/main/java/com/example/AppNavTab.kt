/*
 * Enumerates five navigation tabs, each pairing a display label with a filled Material icon
 * vector.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and its place in values().
 */
enum class AppNavTab(val label: String, val icon: ImageVector) {
    BROWSER("Browser", Icons.Default.Public),
    HUB("Hub", Icons.Default.Code),
    IMPORT("Import", Icons.Default.AddCircleOutline),
    BOOKMARKS("Bookmarks", Icons.Default.Bookmark),
    ADMIN("Admin", Icons.Default.Settings)
}
