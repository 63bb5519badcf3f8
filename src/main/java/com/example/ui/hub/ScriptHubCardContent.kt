/*
 * Renders the body of one userscript card inside the caller's Column. The body has a header with
 * the name, a badge, an optional description and an enable switch, then author and run panels,
 * then action buttons. The card keeps no state of its own apart from remembered click lambdas.
 * Every change goes out through the repository, ScriptEvaluator, the navigation callback or two
 * caller-owned MutableState holders. Setting bookmarkletScriptState or editScriptState to this
 * script is how the card asks the caller to show the bookmarklet or edit UI.
 */
package com.example.ui.hub

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.ScriptRepository
import com.example.model.Userscript
import com.example.ui.components.CyberButton
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.AmoledSurfaceElevated
import com.example.ui.theme.BorderDim
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain
import com.example.ui.theme.TextMuted

/**
 * Declared on ColumnScope so the rows below stack in the caller's Column. The two MutableState
 * parameters are only written here, never read.
 */
@Composable
internal fun ColumnScope.ScriptHubCardContent(
    script: Userscript,
    repository: ScriptRepository,
    onNavigateToBrowserWithUrl: (String) -> Unit,
    bookmarkletScriptState: MutableState<Userscript?>,
    editScriptState: MutableState<Userscript?>,
) {
    // Header
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the text column take whatever width the Switch leaves, so a long name or
        // description wraps instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A disabled script's name is drawn in TextDim, which matches the unchecked switch
                // beside it.
                Text(
                    text = script.name,
                    color = if (!script.enabled) TextDim else TextMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(6.dp))
                // This is the small rounded badge with a translucent fill and a NeonGreen border;
                // ScriptBadgeContent supplies its contents.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0x2200FF66),
                    border = BorderStroke(1.dp, NeonGreen)
                ) {
                    ScriptBadgeContent(script)
                }
            }
            // An empty description adds no Text at all, so no stray 4dp top gap appears under the
            // name.
            if (script.description.isNotEmpty()) {
                Text(
                    text = script.description,
                    color = TextMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        // Rebuilt only when the repository or script changes. The repository changes only the
        // entry with this id, keeps the order and persists the list; the evaluator is told after
        // the repository, even if no entry matched.
        val onEnabledChange = remember(repository, script) { { enabled: Boolean ->
            repository.toggleScript(script.id, enabled)
            ScriptEvaluator.toggleScriptEnabled(script.id, enabled)
        } }
        // The checked value comes from the passed-in script, not local state, so the switch only
        // moves once the caller recomposes with an updated Userscript.
        Switch(
            checked = script.enabled,
            onCheckedChange = onEnabledChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.Black,
                checkedTrackColor = NeonGreen,
                uncheckedTrackColor = AmoledSurfaceElevated
            )
        )
    }

    Spacer(modifier = Modifier.height(8.dp))
    // The author and run panels are sized by their content rather than weighted, and sit 6dp
    // apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AmoledBlack,
            border = BorderStroke(1.dp, BorderDim)
        ) {
            ScriptCardAuthorContent(script)
        }
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AmoledBlack,
            border = BorderStroke(1.dp, BorderDim)
        ) {
            ScriptCardRunContent(script)
        }
    }



    Spacer(modifier = Modifier.height(10.dp))
    // Buttons
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            val onRunInBrowserClick = remember(script, onNavigateToBrowserWithUrl) { {
                val targetUrl =
                    if (script.matches.isEmpty() || script.matches.first() in listOf("*", "*://*/*", "<all_urls>")) {
                        "https://google.com"
                    } else {
                        script.matches.first().replace("*://", "https://").replace("*.", "").replace("*", "")
                            .trimEnd('/')
                    }
                onNavigateToBrowserWithUrl(targetUrl)
            } }
            CyberButton(
                text = "Run In Browser",
                onClick = onRunInBrowserClick,
                filled = true
            )
            // Keyed on script alone, so the lambda keeps the state holder it captured when it was
            // first built for this script.
            val onBookmarkletClick = remember(script) { { bookmarkletScriptState.value = script } }
            CyberButton(
                text = "Bookmarklet",
                onClick = onBookmarkletClick
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            val onEditClick = remember(script) { { editScriptState.value = script } }
            IconButton(
                onClick = onEditClick,
                modifier = Modifier.size(32.dp)
            ) {
                ScriptEditIcon()
            }
            // The script is unregistered from ScriptEvaluator before it is deleted from the
            // repository, which is the reverse of the toggle order above. There is no confirmation
            // step: one tap removes it.
            val onRemoveClick = remember(repository, script) { {
                ScriptEvaluator.unregisterScript(script.id)
                repository.deleteScript(script.id)
            } }
            IconButton(
                onClick = onRemoveClick,
                modifier = Modifier.size(32.dp)
            ) {
                ScriptRemoveIcon()
            }
        }
    }
}
