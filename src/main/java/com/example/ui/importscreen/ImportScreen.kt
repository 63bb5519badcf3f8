/*
 * Builds the import screen, where a userscript enters the app in one of two ways: it is downloaded
 * from a URL through ScriptDownloader, or it is pasted as raw text and run through
 * UserscriptParser. Both paths write their parsed result into one shared piece of state,
 * stagedScript. Whenever that state is non-null, a review dialog shows the script's name, version,
 * match patterns and a shortened code preview. From the dialog the user can discard the script,
 * save it to the repository, or save it and hand a landing URL derived from its first match
 * pattern to the browser-navigation callback.
 */
package com.example.ui.importscreen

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Preview
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.ScriptDownloader
import com.example.data.ScriptRepository
import com.example.engine.UserscriptParser
import com.example.model.Userscript
import com.example.ui.components.CyberButton
import com.example.ui.components.CyberCard
import com.example.ui.theme.*
import kotlinx.coroutines.launch

/**
 * Takes the repository that the dialog's save buttons write to, an optional URL to prefill the
 * import field, and a callback that receives the landing URL after a save-and-visit.
 */
@Composable
fun ImportScreen(
    repository: ScriptRepository,
    initialUrl: String? = null,
    onNavigateToBrowserWithUrl: (String) -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a download started here is cancelled if the screen
    // leaves composition before it finishes.
    val coroutineScope = rememberCoroutineScope()

    // The remember block has no key, so initialUrl is read only on first composition; a later
    // change to the argument does not overwrite what the user has typed.
    var urlInput by remember { mutableStateOf(initialUrl ?: "https://samplehub.example/go/loader.js") }
    var manualCodeInput by remember { mutableStateOf("") }
    // Only changes the button label while a download runs; it is set just before the coroutine
    // launches and cleared as soon as downloadAndParse returns.
    var isLoading by remember { mutableStateOf(false) }
    // This is the single hand-off point between both import paths and the review dialog: null
    // hides the dialog, and any value shows it. A new import replaces whatever draft was staged
    // before.
    var stagedScript by remember { mutableStateOf<Userscript?>(null) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AmoledBlack)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Section 1: Direct URL Import
        item {
            CyberCard(glow = true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Download, null, tint = NeonGreen, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("UNIVERSAL SCRIPT URL IMPORT", color = NeonGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "Accepts direct .js, .user.js, and query URLs (e.g. raw GitHub, samplehub scripts, Greasy Fork).",
                    color = TextMuted,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(10.dp))

                TextField(
                    value = urlInput,
                    onValueChange = { urlInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("https://samplehub.example/go/loader.js", color = TextDim, fontSize = 12.sp) },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = TextMain,
                        unfocusedTextColor = TextMain,
                        focusedContainerColor = AmoledBlack,
                        unfocusedContainerColor = AmoledBlack,
                        focusedIndicatorColor = NeonGreen,
                        unfocusedIndicatorColor = BorderDim
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The URL is trimmed before use, so surrounding whitespace from a paste is
                // ignored, and a blank field never starts a download.
                CyberButton(
                    text = if (isLoading) "Downloading & Validating..." else "Fetch & Validate Script",
                    onClick = {
                        val targetUrl = urlInput.trim()
                        if (targetUrl.isEmpty()) {
                            Toast.makeText(context, "Please enter a script URL", Toast.LENGTH_SHORT).show()
                            // Exits only this click handler, so no coroutine is launched and
                            // isLoading is never set to true.
                            return@CyberButton
                        }
                        isLoading = true
                        coroutineScope.launch {
                            val result = ScriptDownloader.downloadAndParse(targetUrl)
                            // Reset before branching on the result, so the label goes back to
                            // normal on both success and failure.
                            isLoading = false
                            // On success the parsed script is staged and the dialog opens; on
                            // failure the error's message is shown, or a fallback text when the
                            // message is null, and nothing is staged.
                            result.onSuccess { parsed ->
                                stagedScript = parsed
                            }.onFailure { err ->
                                Toast.makeText(context, err.message ?: "Download failed", Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    filled = true
                )
            }
        }

        // Section 2: Manual Code Paste
        item {
            CyberCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Code, null, tint = NeonGreen, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("PASTE RAW JAVASCRIPT", color = NeonGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "Paste any raw JavaScript snippet or Greasemonkey header script directly into the editor.",
                    color = TextMuted,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(10.dp))

                TextField(
                    value = manualCodeInput,
                    onValueChange = { manualCodeInput = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp),
                    placeholder = { Text("Paste your script content here...", color = TextDim, fontSize = 12.sp) },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = TextMain,
                        unfocusedTextColor = TextMain,
                        focusedContainerColor = AmoledBlack,
                        unfocusedContainerColor = AmoledBlack,
                        focusedIndicatorColor = NeonGreen,
                        unfocusedIndicatorColor = BorderDim
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Parsing happens synchronously on the click, unlike the URL path, because no
                // network call is involved.
                CyberButton(
                    text = "Parse & Review",
                    onClick = {
                        val raw = manualCodeInput.trim()
                        if (raw.isEmpty()) {
                            Toast.makeText(context, "Editor is empty", Toast.LENGTH_SHORT).show()
                            return@CyberButton
                        }
                        val parseRes = UserscriptParser.parse(raw, "")
                        if (parseRes.isValid && parseRes.script != null) {
                            // A script is staged only when the parser reports it valid and also
                            // returns a non-null script; any other result falls through to the
                            // error toast.
                            stagedScript = parseRes.script
                        } else {
                            // Shows the parser's own error text when it gives one, otherwise a
                            // generic message.
                            Toast.makeText(context, parseRes.errorMessage ?: "Invalid script", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Section 3: Staging review notice
        item {
            // Static text only; the drafts themselves are shown in the dialog below, not in this
            // card.
            CyberCard(glow = false, modifier = Modifier) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Preview, null, tint = TextMuted, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("STAGING SANDBOX REVIEW", color = TextMuted, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "Scripted downloads and pastes appear here as drafts. Inspect headers and carefully configure userscript rules before saving them locally.",
                    color = TextDim,
                    fontSize = 11.sp
                )
            }
        }
    }

    // Verification dialog for the staged script
    stagedScript?.let { sc ->
        Dialog(onDismissRequest = { stagedScript = null }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                color = AmoledSurface,
                border = BorderStroke(1.dp, NeonGreen)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Script Verification & Review", color = TextMain, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Spacer(modifier = Modifier.height(10.dp))

                    // These fields are read straight from the staged script, so this shows exactly
                    // what a save button would store.
                    Text("Name: ${sc.name}", color = NeonBright, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text("Version: v${sc.version}", color = TextMuted, fontSize = 12.sp)
                    // joinToString uses its default comma-and-space separator; an empty match list
                    // shows nothing after the label.
                    Text("Matches: ${sc.matches.joinToString()}", color = TextDim, fontSize = 11.sp)

                    Spacer(modifier = Modifier.height(8.dp))

                    // Code preview, truncated to 800 characters
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 140.dp),
                        color = AmoledBlack,
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, BorderDim)
                    ) {
                        // Keeps the preview cheap for large scripts: a 1,000-character script
                        // shows its first 800 characters plus the marker, while one of exactly 800
                        // characters is shown whole without the marker.
                        val slice = sc.code.take(800) + if (sc.code.length > 800) "\n... [preview truncated]" else ""
                        Text(
                            slice,
                            modifier = Modifier.padding(8.dp),
                            color = NeonGreen,
                            fontSize = 11.sp
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Discarding clears the staged state only; nothing has been written to the
                        // repository at this point.
                        Button(
                            onClick = { stagedScript = null },
                            colors = ButtonDefaults.buttonColors(containerColor = AmoledSurfaceElevated)
                        ) {
                            Text("Discard", color = DangerRed, fontWeight = FontWeight.Bold)
                        }

                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Saves, confirms with a toast, then clears the staged state, which
                            // closes the dialog while the user stays on this screen.
                            Button(
                                onClick = {
                                    repository.saveScript(sc)
                                    Toast.makeText(context, "Saved to Hub", Toast.LENGTH_SHORT).show()
                                    stagedScript = null
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = AmoledCard)
                            ) {
                                Text("Save Only", color = TextMuted, fontWeight = FontWeight.SemiBold)
                            }

                            // Saves first, then works out a concrete URL to open from the script's
                            // match patterns, clears the staged state, and calls the navigation
                            // callback last, so the dialog is already dismissed when navigation
                            // happens.
                            Button(
                                onClick = {
                                    repository.saveScript(sc)
                                    Toast.makeText(context, "Saved & Launching Browser...", Toast.LENGTH_SHORT).show()
                                    val landingUrl = if (sc.matches.isNotEmpty()) {
                                        // Only the first pattern decides the landing page; any
                                        // other patterns are ignored here.
                                        val match = sc.matches.first()
                                        // Catch-all patterns name no single host, so they fall
                                        // back to the default landing URL, just as an empty match
                                        // list does.
                                        if (match.contains("*://*/*") || match == "*") {
                                            "https://samplehub.example"
                                        } else {
                                            match.replace(Regex("^\\*://(\\*\\.)?"), "https://").replace("://*.", "://").replace(Regex("/\\*$"), "")
                                        }
                                    } else {
                                        "https://samplehub.example"
                                    }
                                    stagedScript = null
                                    onNavigateToBrowserWithUrl(landingUrl)
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                            ) {
                                Text("Save & Override Visit", color = Color(0xFF021402), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
