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
import com.example.ui.theme.amoledBlack
import com.example.ui.theme.amoledSurfaceElevated
import com.example.ui.theme.borderDim
import com.example.ui.theme.neonGreen
import com.example.ui.theme.textDim
import com.example.ui.theme.textMain
import com.example.ui.theme.textMuted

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
        // Weight lets the title column take the remaining width, so the switch keeps its natural
        // size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled scripts show a dimmed name.
                Text(
                    text = script.name,
                    color = if (!script.enabled) textDim else textMain,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(6.dp))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0x2200FF66),
                    border = BorderStroke(1.dp, neonGreen)
                ) {
                    ScriptBadgeContent(script)
                }
            }
            // When the description is empty, no Text is added, so there is no 4.dp top gap.
            if (script.description.isNotEmpty()) {
                Text(
                    text = script.description,
                    color = textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        // Rebuilt only when the repository or script changes. The list is replaced with a mapped
        // copy so only the entry with this id changes and order is kept; the evaluator is told
        // after the repository, even if no entry matched.
        val onEnabledChange = remember(repository, script) { { enabled: Boolean ->
            repository.scripts.value = repository.scripts.value.map {
                if (it.id == script.id) it.copy(enabled = enabled) else it
            }
            ScriptEvaluator.toggleScriptEnabled(script.id, enabled)
        } }
        Switch(
            checked = script.enabled,
            onCheckedChange = onEnabledChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.Black,
                checkedTrackColor = neonGreen,
                uncheckedTrackColor = amoledSurfaceElevated
            )
        )
    }

    Spacer(modifier = Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = amoledBlack,
            border = BorderStroke(1.dp, borderDim)
        ) {
            ScriptCardTopContent(script)
        }
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = amoledBlack,
            border = BorderStroke(1.dp, borderDim)
        ) {
            ScriptCardBottomContent(script)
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
                    if (script.matchPatterns.isEmpty() || script.matchPatterns == listOf("*")) {
                        "https://google.com"
                    } else {
                        script.matchPatterns.first().replace("*://", "https://").replace("*", "")
                            .trimEnd('/')
                    }
                onNavigateToBrowserWithUrl(targetUrl)
            } }
            CyberButton(
                title = "Run In Browser",
                onClick = onRunInBrowserClick,
                isNeon = true
            )
            // Stores this script in the caller's shared state; the caller decides what to show
            // from it.
            val onBookmarkletClick = remember(script) { { bookmarkletScriptState.value = script } }
            CyberButton(
                title = "Bookmarklet",
                onClick = onBookmarkletClick
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Same pattern as the bookmarklet action, using the caller's edit state.
            val onEditClick = remember(script) { { editScriptState.value = script } }
            IconButton(
                onClick = onEditClick,
                modifier = Modifier.size(32.dp)
            ) {
                ScriptEditIcon()
            }
            // The same id goes first to the evaluator and then to the repository, so the script
            // stops being evaluated before it leaves the stored list.
            val onRemoveClick = remember(repository, script) { {
                ScriptEvaluator.unregisterScript(script.id)
                repository.removeScript(script.id)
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
