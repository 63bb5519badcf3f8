/*
 * Renders one tab-list row with the tab's title and URL and, when closing is allowed, a close
 * button. It reads the shared tabs state to decide whether that button appears. It passes tabs and
 * activeTabId as state holders, with the WebView map, to the close handler.
 */
package com.example.ui.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.WebTab
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain

@Composable
fun TabItemContent(
    tab: WebTab,
    webViewMap: MutableMap<String, WebView>,
    isSelected: Boolean,
    tabs: MutableState<List<WebTab>>,
    activeTabId: MutableState<String>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the text column all the width the button leaves free, so a long title is
        // cut at one line instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // The title is shown in NeonGreen for the selected tab and in TextMain otherwise,
            // while the URL below always uses TextDim.
            Text(
                text = tab.title,
                color = if (isSelected) NeonGreen else TextMain,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Text(
                text = tab.url,
                color = TextDim,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
        // The close button is only offered while more than one tab is open
        if (tabs.value.size > 1) {
            // The handler is rebuilt only when tab or webViewMap changes. tabs and activeTabId are
            // passed as the same state objects, so later value changes stay reachable through
            // them.
            IconButton(
                onClick = remember(tab, webViewMap) { CloseTabAction(tab, webViewMap, tabs, activeTabId) },
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Default.Close, null, tint = TextDim, modifier = Modifier.size(16.dp))
            }
        }
    }
}
