/*
 * Holds three 16dp Material icons as stored composable lambdas that screens can pass straight into
 * icon slots.
 */
package com.example.ui.bookmarks

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.theme.DangerRed

object BookmarksScreenIcons {
    /**
     * A value, not a function, so the same lambda instance is shared; the null description makes
     * screen readers skip it.
     */
    val bookmarkIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Bookmark, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * Same size and null description as bookmarkIcon, with no tint, so it takes the surrounding
     * content colour.
     */
    val historyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * Labelled so screen readers announce it, and tinted DangerRed, unlike the decorative icons
     * above.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(16.dp), tint = DangerRed)
    }
}
