/*
 * Small composables for the parts of a script card in the Hub: a version badge, two details boxes,
 * and the edit and remove icons. Each one reads only the Userscript it is given and holds no
 * state. The icons only draw and handle no clicks, so whatever places them must supply the action.
 */
package com.example.ui.hub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Userscript
import com.example.ui.theme.DangerRed
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMuted

/** The version badge beside the script's name. */
@Composable
internal fun ScriptBadgeContent(script: Userscript) {
    // The version gets a v prefix, so version 4.2 shows as v4.2, and an empty version shows a bare
    // v.
    Text(
        "v${script.version}",
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = NeonGreen,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

/** First details box: category and author. */
@Composable
internal fun ScriptCardAuthorContent(script: Userscript) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(script.category, color = TextMuted, fontSize = 10.sp)
        Text("by ${script.author}", color = TextDim, fontSize = 10.sp)
    }
}

/** Second details box: when the script runs and where. */
@Composable
internal fun ScriptCardRunContent(script: Userscript) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(script.runAt, color = TextMuted, fontSize = 10.sp)
        // Match patterns come first, then include patterns, joined with the default ", "
        // separator. Excludes are left out. maxLines = 1 keeps a long list from growing the box,
        // and a script with neither list shows an empty line.
        Text((script.matches + script.includes).joinToString(), color = TextDim, fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
internal fun ScriptEditIcon() {
    // The contentDescription gives screen readers and UI tests the text Edit, because the icon has
    // no visible label.
    Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(16.dp), tint = NeonGreen)
}

@Composable
internal fun ScriptRemoveIcon() {
    // The red tint sets the destructive action apart from the green edit icon.
    Icon(Icons.Default.Delete, contentDescription = "Remove", modifier = Modifier.size(16.dp), tint = DangerRed)
}
