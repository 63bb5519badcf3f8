/*
 * Renders the Admin tab: an unlock form until the repository reports an active admin session, then
 * a console that edits the repository's branding, web links, user access keys and master key. The
 * console reads these from repository flows and sends every edit straight back through repository
 * calls, so the lists redraw from the flows rather than from local copies. Verification,
 * connection checks and key rotation are wrapped in action objects and launched on a
 * composition-scoped coroutine, which is cancelled when that part of the screen leaves
 * composition. Small composables at the end give fields, switches and icon buttons one shared
 * look.
 */
package com.example.ui.admin

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ScriptRepository
import com.example.model.UserKey
import com.example.model.WebLink
import com.example.ui.components.CyberButton
import com.example.ui.components.CyberCard
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.DangerRed
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain
import com.example.ui.theme.TextMuted
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/** The Admin tab: the master key prompt, or the console once the admin session is unlocked. */
@Composable
fun AdminScreen(repository: ScriptRepository) {
    // The screen switches between login and console as soon as this flow changes, with no
    // navigation of its own.
    val isAdminSessionActive by repository.isAdminSessionActive.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().background(AmoledBlack).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (isAdminSessionActive) AdminConsole(repository) else AdminLogin(repository)
    }
}

/**
 * The three states are kept as MutableState objects rather than delegated properties, so the same
 * objects can be handed to VerifyAdminPasswordAction.
 */
@Composable
private fun AdminLogin(repository: ScriptRepository) {
    val context = LocalContext.current
    // Tied to this composable: once a session becomes active and AdminLogin leaves composition, a
    // verification still running in this scope is cancelled.
    val scope = rememberCoroutineScope()
    val passwordInputState = remember { mutableStateOf("") }
    val isVerifyingState = remember { mutableStateOf(false) }
    val loginErrorMessageState = remember { mutableStateOf("") }
    // remember without keys builds the action once, capturing the first context and these state
    // objects for as long as AdminLogin stays composed.
    val verify = remember { VerifyAdminPasswordAction(repository, context, passwordInputState, isVerifyingState, loginErrorMessageState) }
    CyberCard(glow = true) {
        SectionTitle("ADMIN ACCESS")
        AdminField(passwordInputState, "Master key", secret = true)
        if (loginErrorMessageState.value.isNotEmpty()) {
            Text(loginErrorMessageState.value, color = DangerRed, fontSize = 12.sp)
        }
        CyberButton(
            text = if (isVerifyingState.value) "Verifying..." else "Unlock",
            onClick = {
                if (!isVerifyingState.value) {
                    // The flag blocks a second launch while it is true. Clearing the old error
                    // first keeps a stale message from showing during the new check.
                    isVerifyingState.value = true
                    loginErrorMessageState.value = ""
                    scope.launch { verify() }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            filled = true
        )
    }
}

@Composable
private fun AdminConsole(repository: ScriptRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val branding by repository.branding.collectAsState()
    val webLinks by repository.webLinks.collectAsState()
    val userKeys by repository.userKeys.collectAsState()

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("ADMIN CONSOLE", color = NeonGreen, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // If this clears isAdminSessionActive, AdminScreen swaps back to the login form.
        CyberButton(text = "Lock", onClick = { repository.logoutAdminSession() })
    }

    CyberCard {
        SectionTitle("CLOUD DATABASE")
        CyberButton(text = "Check Connection", onClick = { scope.launch { CheckConnectionAction(context)() } })
    }

    // App settings: every AppBranding field, saved together.
    var draft by remember(branding) { mutableStateOf(branding) }
    // draft is keyed on branding, so whenever the repository's branding value changes, any unsaved
    // edits are replaced by the new value. Each field writes a copy of draft, and branding stays
    // untouched until Save.
    CyberCard {
        SectionTitle("APP SETTINGS")
        AdminField(draft.appTitle, "App title") { draft = draft.copy(appTitle = it) }
        AdminField(draft.announcement, "Announcement") { draft = draft.copy(announcement = it) }
        AdminField(draft.accentColorHex, "Accent color") { draft = draft.copy(accentColorHex = it) }
        AdminField(draft.defaultUrl, "Default URL") { draft = draft.copy(defaultUrl = it) }
        AdminField(draft.searchEngineUrl, "Search engine URL") { draft = draft.copy(searchEngineUrl = it) }
        SwitchRow("Require user login", draft.requireUserLogin) { draft = draft.copy(requireUserLogin = it) }
        SwitchRow("Maintenance mode", draft.maintenanceMode) { draft = draft.copy(maintenanceMode = it) }
        // The toast appears right after saveBranding returns; it does not wait for any cloud
        // result.
        CyberButton(
            text = "Save Settings",
            onClick = {
                repository.saveBranding(draft)
                Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
            filled = true
        )
    }

    CyberCard {
        SectionTitle("WEB LINKS")
        // The index i is the row's position in the current list and is passed unchecked. Move up
        // on the first row passes -1 and Move down on the last passes the list size, so the
        // repository decides what happens at the ends.
        webLinks.forEachIndexed { i, link ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(link.title, color = TextMain, fontSize = 13.sp, maxLines = 1)
                    Text(link.url, color = TextDim, fontSize = 10.sp, maxLines = 1)
                }
                // Links are addressed by id for toggle and delete, but by position for moves.
                Switch(checked = link.active, onCheckedChange = { repository.toggleWebLink(link.id, it) })
                SmallIconButton(Icons.Default.KeyboardArrowUp, "Move up") { repository.moveWebLink(i, i - 1) }
                SmallIconButton(Icons.Default.KeyboardArrowDown, "Move down") { repository.moveWebLink(i, i + 1) }
                SmallIconButton(Icons.Default.Delete, "Delete link") { repository.deleteWebLink(link.id) }
            }
        }
        // Remembered inside the card's content, so the inputs survive recomposition. They are
        // cleared only after a successful add.
        val linkTitle = remember { mutableStateOf("") }
        val linkUrl = remember { mutableStateOf("") }
        AdminField(linkTitle, "Link title")
        AdminField(linkUrl, "Link URL")
        // The check uses isBlank, so spaces alone are rejected; stored values are trimmed.
        CyberButton(text = "Add Link", onClick = {
            if (linkTitle.value.isBlank() || linkUrl.value.isBlank()) {
                Toast.makeText(context, "Enter a title and a URL", Toast.LENGTH_SHORT).show()
            } else {
                repository.saveWebLink(WebLink(title = linkTitle.value.trim(), url = linkUrl.value.trim()))
                linkTitle.value = ""
                linkUrl.value = ""
            }
        })
    }

    CyberCard {
        SectionTitle("USER ACCESS KEYS")
        userKeys.forEach { key ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(key.label, color = TextMain, fontSize = 13.sp, maxLines = 1)
                    Text(key.rawKeyDisplay, color = NeonGreen, fontSize = 11.sp)
                    // Uses the default locale's medium date style, with no time of day.
                    Text("Expires ${DateFormat.getDateInstance().format(Date(key.expiresAt))}", color = TextDim, fontSize = 10.sp)
                }
                Switch(checked = key.active, onCheckedChange = { repository.toggleUserKey(key.keyHash, it) })
                SmallIconButton(Icons.Default.Delete, "Delete key") { repository.deleteUserKey(key.keyHash) }
            }
        }
        val keyLabel = remember { mutableStateOf("") }
        AdminField(keyLabel, "Key label")
        CyberButton(text = "Create Key", onClick = {
            if (keyLabel.value.isBlank()) {
                Toast.makeText(context, "Enter a label for the key", Toast.LENGTH_SHORT).show()
            } else {
                // The raw key is KEY- plus the first 16 of the UUID's 32 hex digits, uppercased,
                // for 20 characters in all. For a random UUID the 13th of those digits is always
                // 4, the version digit, so 15 of them vary.
                val raw = "KEY-" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
                // Only the hash identifies the key for toggle and delete. The raw text is kept as
                // rawKeyDisplay so the console can show it in the row.
                repository.saveUserKey(UserKey(keyHash = repository.sha256(raw), rawKeyDisplay = raw, label = keyLabel.value.trim()))
                keyLabel.value = ""
            }
        })
    }

    CyberCard {
        SectionTitle("MASTER KEY")
        val newMasterKeyInputState = remember { mutableStateOf("") }
        AdminField(newMasterKeyInputState, "New master key", secret = true)
        // The input is trimmed before the empty check, so surrounding spaces never become part of
        // the new key.
        CyberButton(text = "Rotate Master Key", onClick = {
            val newMasterKey = newMasterKeyInputState.value.trim()
            if (newMasterKey.isEmpty()) {
                Toast.makeText(context, "Enter a new master key", Toast.LENGTH_SHORT).show()
            } else {
                // The input state goes to the action along with the trimmed key; the field is not
                // cleared here.
                scope.launch { RotateAdminKeyAction(repository, context, newMasterKeyInputState, newMasterKey)() }
            }
        })
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, color = NeonGreen, fontWeight = FontWeight.Bold, fontSize = 11.sp, modifier = Modifier.padding(bottom = 6.dp))
}

/**
 * Adapter for fields kept as MutableState: it reads the value and writes edits back into the same
 * state.
 */
@Composable
private fun AdminField(state: MutableState<String>, label: String, secret: Boolean = false) {
    AdminField(state.value, label, secret) { state.value = it }
}

/**
 * secret changes only the drawn text; the value passed to onValueChange stays plain.
 */
@Composable
private fun AdminField(value: String, label: String, secret: Boolean = false, onValueChange: (String) -> Unit) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 11.sp) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextMuted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The 30 dp button holds a 16 dp icon to keep rows compact, and description labels it for screen
 * readers.
 */
@Composable
private fun SmallIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(30.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(16.dp), tint = TextMuted)
    }
}
