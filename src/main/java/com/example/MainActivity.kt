/*
 * Builds the app's single activity, which creates one ScriptRepository and hands it to every
 * screen. MainScreen watches the repository's branding and user-session flows. When branding
 * requires login and no session is valid, AccessKeyGate replaces the tabs and the bottom bar
 * disappears. Otherwise the bottom bar picks one of the AppNavTab screens, and screens pass URLs
 * to each other through callbacks that set a remembered URL and switch the selected tab. Tab and
 * URL state live in remember, so they reset if the activity is recreated.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ScriptRepository
import com.example.ui.admin.AdminScreen
import com.example.ui.bookmarks.BookmarksScreen
import com.example.ui.browser.NativeBrowserView
import com.example.ui.components.CyberButton
import com.example.ui.components.CyberCard
import com.example.ui.hub.ScriptHubScreen
import com.example.ui.importscreen.ImportScreen
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.AmoledSurface
import com.example.ui.theme.AmoledSurfaceElevated
import com.example.ui.theme.DangerRed
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextMuted

class MainActivity : ComponentActivity() {
    /**
     * Set once in onCreate. Reading it before onCreate has run throws
     * UninitializedPropertyAccessException, and the private setter keeps other classes from
     * replacing it.
     */
    lateinit var repository: ScriptRepository
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application context, which outlives this activity, so the repository
        // holds no reference to the activity. A recreated activity runs onCreate again and builds
        // a fresh repository.
        repository = ScriptRepository(applicationContext)
        setContent {
            MyApplicationTheme {
                MainScreen(repository)
            }
        }
    }
}

/** The title bar, the selected tab's screen and the bottom bar of the AppNavTab entries. */
@Composable
fun MainScreen(repository: ScriptRepository) {
    val branding by repository.branding.collectAsState()
    var selectedTab by remember { mutableStateOf(AppNavTab.BROWSER) }
    // URLs handed to the Browser and Import screens when another screen opens them.
    var browserUrl by remember { mutableStateOf<String?>(null) }
    // Set when the Browser screen asks to import a script, then read by ImportScreen. Like
    // browserUrl it is never cleared here, so later visits to the tab receive the same URL again.
    var importUrl by remember { mutableStateOf<String?>(null) }
    // Shared by the Hub, Import and Bookmarks screens. It stores the URL before switching tabs, so
    // NativeBrowserView is composed with that URL as its initialUrl.
    val openInBrowser: (String) -> Unit = { url ->
        browserUrl = url
        selectedTab = AppNavTab.BROWSER
    }

    val isUserSessionValid by repository.isUserSessionValid.collectAsState()
    // While login is required, an access-key prompt stands in place of the tabs until a valid key
    // is given.
    val locked = branding.requireUserLogin && !isUserSessionValid

    Scaffold(
        containerColor = AmoledBlack,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(AmoledSurface).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(branding.appTitle, color = NeonGreen, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (branding.announcement.isNotEmpty()) {
                        Text(branding.announcement, color = TextMuted, fontSize = 12.sp)
                    }
                }
                // Sign Out appears only while login is required and a session exists. If
                // logoutUserSession makes isUserSessionValid false, locked becomes true and the
                // gate returns.
                if (branding.requireUserLogin && isUserSessionValid) {
                    TextButton(onClick = { repository.logoutUserSession() }) {
                        Text("Sign Out", color = DangerRed, fontSize = 12.sp)
                    }
                }
            }
        },
        bottomBar = {
            if (!locked) {
                // Hidden while locked, so no tab can be chosen until the gate is passed.
                NavigationBar(containerColor = AmoledSurface) {
                    // One item per AppNavTab entry, in declaration order. Tapping only changes
                    // selectedTab, and the when below picks the screen.
                    AppNavTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = tab == selectedTab,
                            onClick = { selectedTab = tab },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = NeonGreen,
                                selectedTextColor = NeonGreen,
                                indicatorColor = AmoledSurfaceElevated,
                                unselectedIconColor = TextMuted,
                                unselectedTextColor = TextMuted
                            )
                        )
                    }
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // selectedTab survives while locked, so after unlocking the user returns to the tab
            // they last had open. Each branch leaves composition when the tab changes, so state
            // remembered inside a screen is dropped on leaving its tab.
            if (locked) AccessKeyGate(repository) else when (selectedTab) {
                AppNavTab.BROWSER -> NativeBrowserView(
                    repository = repository,
                    initialUrl = browserUrl,
                    onImportScriptUrl = { url ->
                        importUrl = url
                        selectedTab = AppNavTab.IMPORT
                    },
                    onSwitchToHub = { selectedTab = AppNavTab.HUB },
                    onOpenBookmarklet = {}
                )
                AppNavTab.HUB -> ScriptHubScreen(repository, onNavigateToBrowserWithUrl = openInBrowser)
                AppNavTab.IMPORT -> ImportScreen(repository, importUrl, onNavigateToBrowserWithUrl = openInBrowser)
                AppNavTab.BOOKMARKS -> BookmarksScreen(repository, onOpenUrl = openInBrowser)
                AppNavTab.ADMIN -> AdminScreen(repository)
            }
        }
    }
}

/** The access-key prompt: the master key or an active, unexpired user key opens the app. */
@Composable
private fun AccessKeyGate(repository: ScriptRepository) {
    var accessKey by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        CyberCard(glow = true) {
            Text("ACCESS KEY REQUIRED", color = NeonGreen, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(10.dp))
            // PasswordVisualTransformation masks only what is drawn. accessKey still holds the
            // plain text that is passed to validateUserAccessKey.
            TextField(
                value = accessKey,
                onValueChange = { accessKey = it },
                label = { Text("Access key") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            if (error.isNotEmpty()) {
                Text(error, color = DangerRed, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(modifier = Modifier.height(10.dp))
            CyberButton(
                text = "Unlock",
                onClick = {
                    if (repository.validateUserAccessKey(accessKey)) {
                        // Clearing on success leaves no key text behind. The gate itself never
                        // switches screens; MainScreen drops it only once isUserSessionValid
                        // reports true.
                        accessKey = ""
                        error = ""
                    } else {
                        // The message stays until the next Unlock press, because typing does not
                        // clear it.
                        error = "Invalid, disabled or expired access key."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                filled = true
            )
        }
    }
}
