/*
 * Renders one bookmark as a horizontal row: a text column with the title above the URL, then a
 * group of action buttons. Open hands the URL to the caller's callback. Delete calls the
 * repository directly with the bookmark's id, so removal does not pass through the caller. The
 * extension receiver means it can only be called inside a ColumnScope.
 */
package com.example.ui.bookmarks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ScriptRepository
import com.example.model.Bookmark
import com.example.ui.components.CyberButton
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain

/**
 * Card content for one bookmark: title and URL, with open and delete actions. Called as the
 * ColumnScope content of the bookmark card.
 */
@Composable
internal fun ColumnScope.BookmarkRowContent(
    bookmark: Bookmark,
    onOpenUrl: (String) -> Unit,
    repository: ScriptRepository,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width is left after the button group is
        // measured, so long text is cut instead of pushing the buttons off the row; the 8dp end
        // padding keeps a gap before the buttons.
        Column(
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // maxLines = 1 with the default overflow clips a long title to one line.
            Text(
                text = bookmark.title,
                color = TextMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = bookmark.url,
                color = TextDim,
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
        // This group has no weight, so it keeps the natural width of its buttons.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The lambda reads bookmark.url from the bookmark passed to this composition.
            CyberButton(
                text = "Open",
                onClick = { onOpenUrl(bookmark.url) },
                filled = true,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The row keeps no state of its own, so it goes away only when the caller stops
            // composing it for this bookmark.
            IconButton(
                onClick = { repository.deleteBookmark(bookmark.id) },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
