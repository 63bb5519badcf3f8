/*
 * Shows each script from the repository's scripts flow as a card and hosts two dialogs, one for a
 * script's bookmarklet and one for editing it. Two remembered holders of a nullable Userscript
 * decide which dialog is open. Card content writes a script into a holder, the dialog block reads
 * it, and setting the holder back to null closes the dialog. Saving passes an edited copy to
 * repository.saveScript, and the list recomposes whenever the scripts flow emits.
 */
package com.example.ui.hub

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.ScriptRepository
import com.example.engine.UserscriptParser
import com.example.model.Userscript
import com.example.ui.components.CyberButton
import com.example.ui.components.CyberCard
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.AmoledSurface
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextMain

/** The Hub tab: every stored script as a card, with the bookmarklet and edit dialogs they open. */
@Composable
fun ScriptHubScreen(repository: ScriptRepository, onNavigateToBrowserWithUrl: (String) -> Unit) {
    // collectAsState recomposes this screen each time the repository's scripts flow emits a new
    // list.
    val scripts by repository.scripts.collectAsState()
    // Null means no bookmarklet dialog. The holder is remembered so an open dialog survives
    // recomposition, and it is handed to every card so a card's button can set it.
    val bookmarkletScriptState = remember { mutableStateOf<Userscript?>(null) }
    // Works the same way for the edit dialog. The two holders are independent, so if both are
    // non-null, both dialogs are composed.
    val editScriptState = remember { mutableStateOf<Userscript?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(AmoledBlack).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Enabled scripts get the card's glow. Each card's content receives both holders so it can
        // open either dialog.
        items(scripts) { script ->
            CyberCard(glow = script.enabled) {
                ScriptHubCardContent(script, repository, onNavigateToBrowserWithUrl, bookmarkletScriptState, editScriptState)
            }
        }
    }

    // This block is composed only while a script is chosen, and it is re-read on each
    // recomposition.
    bookmarkletScriptState.value?.let { script ->
        val context = LocalContext.current
        val clipboard = LocalClipboardManager.current
        // The bookmarklet is regenerated only when a different script is chosen, not on every
        // recomposition. The engine test shows its form: a javascript: URL with comments stripped
        // and the code wrapped in try/catch.
        val bookmarklet = remember(script) { UserscriptParser.generateChromeBookmarklet(script.code) }
        // Dismissing clears the holder, which drops this whole block on the next recomposition.
        HubDialog(title = "Bookmarklet: ${script.name}", onDismiss = { bookmarkletScriptState.value = null }) {
            // Capped at 220dp with its own scroll, so a long bookmarklet cannot push the copy
            // button off the dialog.
            Text(
                bookmarklet,
                modifier = Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                color = NeonGreen,
                fontSize = 11.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Copies, confirms with a short toast, then closes. The context and clipboard are read
            // during composition above, because CompositionLocals cannot be read inside onClick.
            CyberButton(
                text = "Copy Bookmarklet",
                onClick = {
                    clipboard.setText(AnnotatedString(bookmarklet))
                    Toast.makeText(context, "Bookmarklet copied to clipboard", Toast.LENGTH_SHORT).show()
                    bookmarkletScriptState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                filled = true
            )
        }
    }

    // The fields are keyed on the script. Opening another script resets them, while typed text
    // survives recomposition.
    editScriptState.value?.let { script ->
        var name by remember(script) { mutableStateOf(script.name) }
        // Only matches are editable, one per line. Includes and excludes pass through copy
        // unchanged.
        var patterns by remember(script) { mutableStateOf(script.matches.joinToString("\n")) }
        var code by remember(script) { mutableStateOf(script.code) }
        HubDialog(title = "Edit Script", onDismiss = { editScriptState.value = null }) {
            TextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            TextField(value = patterns, onValueChange = { patterns = it }, label = { Text("Match patterns, one a line") }, modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            TextField(value = code, onValueChange = { code = it }, label = { Text("Code") }, modifier = Modifier.fillMaxWidth().height(140.dp))
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel discards the edits, which exist only in the remembered fields.
                CyberButton(text = "Cancel", onClick = { editScriptState.value = null })
                // A blank name keeps the old name. Patterns are split by line, trimmed and
                // stripped of blank lines, falling back to the old matches if none remain; for
                // example " a\n\n b " gives [a, b]. Code is saved exactly as typed, even when
                // empty. copy keeps the id, and the repository test shows that saving an existing
                // id replaces that script in place.
                CyberButton(
                    text = "Save",
                    onClick = {
                        repository.saveScript(
                            script.copy(
                                name = name.trim().ifEmpty { script.name },
                                matches = patterns.lines().map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { script.matches },
                                code = code
                            )
                        )
                        editScriptState.value = null
                    },
                    filled = true
                )
            }
        }
    }
}

/**
 * The shared frame for both dialogs: a bordered surface inside a Dialog, with the title above the
 * caller's content in a column that scrolls when the content is taller than the window.
 */
@Composable
private fun HubDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Compose calls onDismissRequest on a back press or a tap outside the dialog. Callers clear
    // their holder here.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = AmoledSurface,
            border = BorderStroke(1.dp, NeonGreen)
        ) {
            Column(modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Text(title, color = TextMain, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(modifier = Modifier.height(10.dp))
                content()
            }
        }
    }
}
