/*
 * Shows bookmarks and browsing history from two repository flows in one lazy list. Bookmark rows
 * are drawn by BookmarkRowContent with onOpenUrl and the repository, and history entries open
 * through an OpenHistoryAction built with onOpenUrl. The history header carries a button that
 * empties the history, and an empty history shows a placeholder line instead.
 */
package com.example.ui.bookmarks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ScriptRepository
import com.example.ui.components.CyberCard
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.AmoledCard
import com.example.ui.theme.BorderDim
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain

/** The Bookmarks tab: the bookmarks, then the history, newest first. */
@Composable
fun BookmarksScreen(repository: ScriptRepository, onOpenUrl: (String) -> Unit) {
    val bookmarks by repository.bookmarks.collectAsState()
    val history by repository.history.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AmoledBlack).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { SectionHeader(BookmarksScreenIcons.bookmarkIcon, "BOOKMARKS") }
        // Items carry no key, so rows are matched by position. An empty bookmarks list shows only
        // its header, with no placeholder.
        items(bookmarks) { bookmark ->
            CyberCard {
                BookmarkRowContent(bookmark, onOpenUrl, repository)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionHeader(BookmarksScreenIcons.historyIcon, "HISTORY", Modifier.weight(1f))
                // Clears at once, with no confirmation step.
                IconButton(onClick = { repository.clearHistory() }) {
                    BookmarksScreenIcons.deleteIcon()
                }
            }
        }
        if (history.isEmpty()) {
            item { Text("No pages visited yet.", color = TextDim, fontSize = 12.sp) }
        }
        // A new OpenHistoryAction is built for each entry on every composition, pairing onOpenUrl
        // with that entry.
        items(history) { item ->
            Surface(
                onClick = OpenHistoryAction(onOpenUrl, item),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = AmoledCard,
                border = BorderStroke(1.dp, BorderDim)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(item.title, color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(item.url, color = TextDim, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(icon: @Composable () -> Unit, title: String, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Sets LocalContentColor for the icon lambda, so an Icon with no tint of its own, such as
        // bookmarkIcon and historyIcon, draws in NeonGreen.
        CompositionLocalProvider(LocalContentColor provides NeonGreen, content = icon)
        Spacer(modifier = Modifier.width(6.dp))
        Text(title, color = NeonGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp)
    }
}
