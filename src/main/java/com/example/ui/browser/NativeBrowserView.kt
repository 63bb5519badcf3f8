/*
 * Renders an in-app multi-tab web browser in Compose. It has an address bar with navigation and
 * URL or search entry, a scrolling strip of repository links with a bookmark button, the active
 * tab's WebView, and three dialogs for tab switching, matching userscripts and session tools. The
 * tab list and active tab id live in remembered State holders. Each tab's WebView is built lazily
 * by the AndroidView factory and cached in webViewMap under the tab id, so toolbar and dialog
 * actions reach the page through webViewMap[activeTabId]. WebViews are stopped and destroyed when
 * their tab is closed or the browser leaves composition.
 */
package com.example.ui.browser

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.example.data.ScriptRepository
import com.example.engine.UserscriptParser
import com.example.model.WebTab
import com.example.ui.theme.AmoledBlack
import com.example.ui.theme.AmoledCard
import com.example.ui.theme.AmoledSurface
import com.example.ui.theme.AmoledSurfaceElevated
import com.example.ui.theme.BorderDim
import com.example.ui.theme.NeonGreen
import com.example.ui.theme.TextDim
import com.example.ui.theme.TextMain
import com.example.ui.theme.TextMuted

@Composable
fun NativeBrowserView(
    repository: ScriptRepository,
    initialUrl: String? = null,
    onImportScriptUrl: (String) -> Unit,
    onSwitchToHub: () -> Unit,
    onOpenBookmarklet: (String) -> Unit
) {
    val context = LocalContext.current
    // The State object is kept as well as its delegated value. The WebView client receives the
    // live holder and can read the current script list whenever it needs it, not the list captured
    // when the WebView was built.
    val scriptsState = repository.scripts.collectAsState()
    val scripts by scriptsState
    val webLinks by repository.webLinks.collectAsState()
    // The branding defaultUrl only seeds the first tab, because the tab list is remembered.
    // searchEngineUrl is read again on every address-bar submit.
    val branding by repository.branding.collectAsState()

    // Support multiple simultaneous tabs
    val tabsState = remember { mutableStateOf(listOf(WebTab(title = "New Tab", url = initialUrl ?: branding.defaultUrl))) }
    // The initial single tab uses initialUrl when given, otherwise the branding default. Later
    // recompositions with a different initialUrl do not reset the list. tabsState itself is shared
    // with the WebView clients.
    var tabs by tabsState
    // This starts as the id of the first tab. The holder, not just its value, is passed to
    // InjectScriptAction so the action reads whichever tab is active when it runs.
    val activeTabIdState = remember { mutableStateOf(tabs.first().id) }
    var activeTabId by activeTabIdState
    
    // If activeTabId names no tab in the list, the first tab is used. The close handler keeps the
    // list non-empty, so first() has a tab to return.
    val activeTab = tabs.find { it.id == activeTabId } ?: tabs.first()
    // The field is seeded once with the active URL. After that, user edits live only here until
    // the LaunchedEffect below overwrites them.
    var urlInputText by remember { mutableStateOf(activeTab.url) }
    
    // The three flags below only toggle which dialog is composed at the end of this function. Each
    // dialog's dismiss request and its buttons set its own flag back to false.
    var showTabSwitcher by remember { mutableStateOf(false) }
    var showScriptsDialog by remember { mutableStateOf(false) }
    var showToolsDialog by remember { mutableStateOf(false) }

    // WebViews registry per tab
    val webViewMap = remember { mutableMapOf<String, WebView>() }
    // The tabs are remembered here, so when the browser leaves composition their WebViews are
    // stopped and destroyed with them.
    DisposableEffect(Unit) {
        // A closed tab's WebView was already removed from the map by the close button, so it is
        // not destroyed a second time here.
        onDispose { webViewMap.values.forEach { it.stopLoading(); it.destroy() } }
    }

    // Sync url input text field when switching tabs
    LaunchedEffect(activeTab.url) {
        // This is keyed on the URL, not the tab id. It reruns when the active tab's page URL
        // changes, whether from navigation or from switching to a tab with a different URL, and
        // discards any unsubmitted text.
        urlInputText = activeTab.url
    }

    // Determine which scripts match current URL and are enabled
    val activeMatchingScripts = remember(activeTab.url, scripts) {
        // Only enabled scripts pass, and the URL test is delegated to UserscriptParser.matchesUrl
        // with the script's match, include and exclude lists. Because of the remember keys, the
        // list is recomputed only when the active URL or the repository list changes. Both the
        // header badge and the scripts dialog read this list.
        scripts.filter { script ->
            script.enabled && UserscriptParser.matchesUrl(activeTab.url, script.matches, script.includes, script.excludes)
        }
    }

    // The header Surface takes its natural height, and the WebView Box below takes the rest
    // through weight(1f).
    Column(modifier = Modifier.fillMaxSize().background(AmoledBlack)) {
        // Browser Header / Address Bar Panel
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = AmoledSurface,
            border = BorderStroke(1.dp, BorderDim)
        ) {
            Column {
                // Address Bar Row
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back to Hub
                    Surface(
                        onClick = onSwitchToHub,
                        modifier = Modifier.padding(end = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF112417),
                        border = BorderStroke(1.dp, NeonGreen)
                    ) {
                        // This calls onSwitchToHub only. The tabs and their WebViews stay in this
                        // composable's remembered state.
                        Text(
                            "Hub",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = NeonGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Back Button
                    IconButton(
                        onClick = { webViewMap[activeTabId]?.let { if (it.canGoBack()) it.goBack() } },
                        modifier = Modifier.size(34.dp),
                        enabled = activeTab.canGoBack
                    ) {
                        // Enabling and tint follow the tab's stored canGoBack flag. The click
                        // handler checks the WebView's own canGoBack again before calling goBack,
                        // so a stale flag cannot trigger an invalid navigation.
                        Icon(Icons.Default.ArrowBack, "Back", Modifier.size(18.dp), if (activeTab.canGoBack) NeonGreen else TextDim)
                    }

                    // Forward Button
                    IconButton(
                        onClick = { webViewMap[activeTabId]?.let { if (it.canGoForward()) it.goForward() } },
                        modifier = Modifier.size(34.dp),
                        enabled = activeTab.canGoForward
                    ) {
                        // This mirrors the back button. It is enabled from the tab's canGoForward
                        // flag and re-checked on the WebView before goForward.
                        Icon(Icons.Default.ArrowForward, "Forward", Modifier.size(18.dp), if (activeTab.canGoForward) NeonGreen else TextDim)
                    }

                    // Reload Button
                    IconButton(
                        onClick = { webViewMap[activeTabId]?.reload() },
                        modifier = Modifier.size(34.dp)
                    ) {
                        // Reload goes to the cached WebView of the active tab. If the tab's
                        // WebView has not been created yet, the safe call makes the click do
                        // nothing.
                        Icon(Icons.Default.Refresh, "Reload", Modifier.size(16.dp), TextMuted)
                    }

                    // URL TextField
                    Surface(
                        modifier = Modifier.weight(1f).height(38.dp).padding(horizontal = 4.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = AmoledBlack,
                        border = BorderStroke(1.dp, BorderDim)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The lock icon is drawn for every URL, whatever its scheme.
                            Icon(Icons.Default.Lock, null, Modifier.size(12.dp), NeonGreen)
                            Spacer(Modifier.width(6.dp))
                            TextField(
                                value = urlInputText,
                                onValueChange = { urlInputText = it },
                                modifier = Modifier.weight(1f),
                                textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Go),
                                keyboardActions = androidx.compose.foundation.text.KeyboardActions(onGo = {
                                    val cleanUrl = urlInputText.trim()
                                    if (cleanUrl.endsWith(".js", true) || cleanUrl.endsWith(".user.js", true) || cleanUrl.contains("/hubloader.js")) {
                                        onImportScriptUrl(cleanUrl)
                                    } else {
                                        // Input is treated as an address when it has a dot and no
                                        // space. "example.com" qualifies. "kotlin flows" has no
                                        // dot and "see a.b" has a space, so both become searches.
                                        val isRawUrl = cleanUrl.contains(".") && !cleanUrl.contains(" ")
                                        val targetUrl = if (isRawUrl) {
                                            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) "https://$cleanUrl" else cleanUrl
                                        } else {
                                            // The search text is percent-encoded and appended to
                                            // the branding prefix. "kotlin flows" is appended as
                                            // "kotlin%20flows".
                                            branding.searchEngineUrl + Uri.encode(cleanUrl)
                                        }
                                        // Only the WebView is told to navigate here. The text
                                        // field is updated later through the LaunchedEffect when
                                        // the tab's URL state changes.
                                        webViewMap[activeTabId]?.loadUrl(targetUrl)
                                    }
                                }),
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = TextMain,
                                    unfocusedTextColor = TextMain,
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = Color.Transparent,
                                    unfocusedIndicatorColor = Color.Transparent
                                ),
                                singleLine = true
                            )
                        }
                    }

                    // Matching scripts badge
                    Surface(
                        onClick = { showScriptsDialog = true },
                        modifier = Modifier.padding(start = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF0F2417),
                        border = BorderStroke(1.dp, NeonGreen)
                    ) {
                        // The badge shows how many enabled scripts match the active URL. Tapping
                        // it opens the scripts dialog, which lists the same filtered list.
                        Text(
                            "\u26a1 ${activeMatchingScripts.size}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = NeonGreen,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Open tab count / switcher
                    Surface(
                        onClick = { showTabSwitcher = true },
                        modifier = Modifier.padding(start = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = AmoledSurfaceElevated,
                        border = BorderStroke(1.dp, BorderDim)
                    ) {
                        // The count comes from the tab list itself, so it changes as soon as tabs
                        // are added or closed in the switcher.
                        Text(
                            tabs.size.toString(),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                            color = TextMain,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Browser tools
                    IconButton(
                        onClick = { showToolsDialog = true },
                        modifier = Modifier.size(32.dp).padding(start = 2.dp)
                    ) {
                        Icon(Icons.Default.MoreVert, "Tools", Modifier.size(18.dp), TextMain)
                    }
                }

                // Page load progress under the address bar
                if (activeTab.isLoading) {
                    // Tab progress is treated as a 0–100 value and scaled to the indicator's 0–1
                    // range; a progress of 45 draws 0.45 of the bar. The bar is only composed
                    // while isLoading is set.
                    LinearProgressIndicator(
                        progress = { activeTab.progress / 100f },
                        modifier = Modifier.fillMaxWidth().height(2.dp),
                        color = NeonGreen,
                        trackColor = Color.Transparent
                    )
                }

                // Browser Quick Actions / Custom Links Panel
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF060B08))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only links flagged active become chips, and each loads its URL into the
                    // active tab's WebView. The trailing Bookmark chip saves the active tab's
                    // current title and URL through the repository. The whole row scrolls
                    // horizontally when it is wider than the screen.
                    webLinks.filter { it.active }.forEach { link ->
                        Surface(
                            onClick = { webViewMap[activeTabId]?.loadUrl(link.url) },
                            modifier = Modifier.padding(end = 6.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = AmoledSurface,
                            border = BorderStroke(1.dp, BorderDim)
                        ) {
                            Text(
                                link.title,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    
                    // Add Bookmark Button
                    Surface(
                        onClick = {
                            repository.addBookmark(activeTab.title, activeTab.url)
                        },
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0x2200FF66),
                        border = BorderStroke(1.dp, NeonGreen)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
                            Icon(Icons.Default.Star, null, Modifier.size(10.dp), NeonGreen)
                            Spacer(Modifier.width(4.dp))
                            Text("Bookmark", color = NeonGreen, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // WebView content of the active tab
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Keying on the active tab id discards this AndroidView and creates a new one on every
            // tab switch. The factory then runs again for the newly active tab.
            key(activeTabId) {
                // All WebView setup lives in the factory. The empty update block means later
                // recompositions never push new state into an existing WebView.
                AndroidView(
                    factory = { ctx ->
                        // Each tab keeps its own WebView; reuse it when the tab is shown again
                        webViewMap.getOrPut(activeTab.id) {
                            // This block runs only the first time a tab is shown. On later visits,
                            // getOrPut returns the cached WebView, keeping its page, history and
                            // scroll position.
                            WebView(ctx).apply {
                                // Software rendering is forced for this WebView's layer, bypassing
                                // hardware acceleration for its drawing.
                                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // Configure unrestricted Session settings
                                val cookieManager = CookieManager.getInstance()
                                // CookieManager is a process-wide singleton, so accepting cookies
                                // here applies to every tab. Third-party acceptance, by contrast,
                                // is set per WebView and must be repeated for each new one.
                                cookieManager.setAcceptCookie(true)
                                cookieManager.setAcceptThirdPartyCookies(this, true)
                                
                                // All of these settings apply only to this tab's WebView and are
                                // set before the first loadUrl below.
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    databaseEnabled = true
                                    allowFileAccess = false
                                    allowContentAccess = true
                                    // In compatibility mode, the WebView decides which insecure
                                    // subresources an HTTPS page may still load instead of
                                    // blocking all of them.
                                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                    // Wide viewport together with overview mode lets pages that
                                    // declare no viewport width load zoomed out to fit the screen.
                                    useWideViewPort = true
                                    loadWithOverviewMode = true
                                    setSupportZoom(true)
                                    builtInZoomControls = true
                                    // Pinch zoom stays available through builtInZoomControls, but
                                    // no on-screen zoom buttons are drawn.
                                    displayZoomControls = false
                                    cacheMode = WebSettings.LOAD_DEFAULT
                                }

                                // The client receives the tab captured at creation time rather
                                // than a lookup by id. It also gets the live tabs and scripts
                                // holders, the repository, the import callback and the WebView
                                // map.
                                webViewClient = TabWebViewClient(tabsState, activeTab, scriptsState, repository, onImportScriptUrl, webViewMap)
                                // The chrome client gets the same tabs holder and the captured
                                // tab.
                                webChromeClient = TabWebChromeClient(tabsState, activeTab)

                                // The tab's stored URL is loaded only when its WebView is first
                                // built. Switching back to an existing tab shows whatever page the
                                // cached WebView already holds.
                                loadUrl(activeTab.url)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {}
                )
            }
        }
    }

    // --- 1. Multi-Tab Switcher Dialog ---
    if (showTabSwitcher) {
        // Dismissing the dialog only hides it. Tab changes made through it take effect immediately
        // through the shared state holders.
        Dialog(onDismissRequest = { showTabSwitcher = false }) {
            Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp), color = AmoledSurface, border = BorderStroke(1.dp, NeonGreen)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Browser Tabs (${tabs.size})", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // A new tab is appended and made active. It gets its own WebView when the
                        // key block recomposes and the factory runs for its id.
                        IconButton(onClick = {
                            val newTab = WebTab(title = "New Tab", url = "https://home.example")
                            tabs = tabs + newTab
                            activeTabId = newTab.id
                            showTabSwitcher = false
                        }) {
                            Icon(Icons.Default.Add, null, tint = NeonGreen)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    LazyColumn(modifier = Modifier.heightIn(max = 350.dp)) {
                        // The active row is highlighted by comparing ids, and tapping any row
                        // switches tabs and closes the dialog.
                        items(tabs) { tab ->
                            val isActive = activeTabId == tab.id
                            Surface(
                                onClick = {
                                    activeTabId = tab.id
                                    showTabSwitcher = false
                                },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                shape = RoundedCornerShape(10.dp),
                                color = if (isActive) NeonGreen.copy(alpha = 0.15f) else AmoledCard,
                                border = BorderStroke(1.dp, if (isActive) NeonGreen else BorderDim)
                            ) {
                                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Star, null, Modifier.size(14.dp), if (isActive) NeonGreen else TextMain)
                                    Spacer(Modifier.width(8.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(tab.title, color = if (isActive) NeonGreen else TextMain, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                        Text(tab.url, color = TextDim, fontSize = 9.sp, maxLines = 1)
                                    }
                                    // Close this tab button
                                    if (tabs.size > 1) {
                                        // The close button is shown only while more than one tab
                                        // exists, so newTabs always keeps at least one tab. The
                                        // active id moves before the list changes, so activeTab
                                        // never has to fall back. The WebView is removed from the
                                        // map before being destroyed, so the dispose effect will
                                        // not touch it again.
                                        IconButton(onClick = {
                                            val newTabs = tabs.filter { it.id != tab.id }
                                            if (activeTabId == tab.id) {
                                                // Closing the active tab activates whichever tab now
                                                // comes first in the list, not its neighbour.
                                                activeTabId = newTabs.first().id
                                            }
                                            tabs = newTabs
                                            webViewMap.remove(tab.id)?.let { it.stopLoading(); it.destroy() }
                                        }, modifier = Modifier.size(24.dp)) {
                                            Icon(Icons.Default.Close, null, Modifier.size(12.dp), Color(0xFFFF5252))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // --- 2. Scripts Injection Status Dialog ---
    if (showScriptsDialog) {
        // The scripts dialog reads the same remembered activeMatchingScripts list as the header
        // badge, computed for the active tab's current URL.
        Dialog(onDismissRequest = { showScriptsDialog = false }) {
            Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp), color = AmoledSurface, border = BorderStroke(1.dp, NeonGreen)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The count in the title and the badge count are always the same number.
                    Text("\u26a1 Matching Scripts (${activeMatchingScripts.size})", color = NeonGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Active on: ${activeTab.url}", color = TextDim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))

                    // When nothing matches, a hint replaces the list.
                    if (activeMatchingScripts.isEmpty()) {
                        Text(
                            "No enabled scripts match this website. You can import scripts or adjust domain matches in the Hub.",
                            color = TextMuted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                    } else {
                        LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                            // Each row shows the script's version and its grants joined by commas.
                            // An empty grants list leaves nothing after "Grants:".
                            items(activeMatchingScripts) { s ->
                                Row(modifier = Modifier.padding(vertical = 6.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.CheckCircle, null, Modifier.size(14.dp), NeonGreen)
                                    Spacer(Modifier.width(8.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(s.name, color = TextMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        Text("v${s.version} • Grants: ${s.grants.joinToString(", ")}", color = TextDim, fontSize = 9.sp)
                                    }
                                    // The click handler is built from the WebView map, the
                                    // active-id holder and this script. It is not a lambda defined
                                    // in this file.
                                    TextButton(
                                        onClick = InjectScriptAction(webViewMap, activeTabIdState, s),
                                        contentPadding = PaddingValues(0.dp),
                                        modifier = Modifier.height(24.dp)
                                    ) {
                                        Text("Run Now", color = NeonGreen, fontSize = 9.sp)
                                    }
                                }
                            }
                        }
                    }
                    
                    Spacer(Modifier.height(10.dp))
                    // This button only hides the dialog and does not change any script state.
                    Button(onClick = { showScriptsDialog = false }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = AmoledSurfaceElevated)) {
                        Text("Close", fontSize = 13.sp)
                    }
                }
            }
        }
    }

    // --- 3. Browser Tools Dialog ---
    if (showToolsDialog) {
        // The clipboard is read in composable scope while the dialog is shown, because a
        // CompositionLocal cannot be read inside the onClick lambda.
        val clipboard = LocalClipboardManager.current
        Dialog(onDismissRequest = { showToolsDialog = false }) {
            Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp), color = AmoledSurface, border = BorderStroke(1.dp, NeonGreen)) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text("Browser Tools & Sessions", color = NeonGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Manage website logins, local storage, and page view options.", color = TextDim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp, bottom = 14.dp))

                    // Action: Copy URL
                    Button(onClick = {
                        clipboard.setText(AnnotatedString(activeTab.url))
                        Toast.makeText(context, "URL copied to clipboard", Toast.LENGTH_SHORT).show()
                        showToolsDialog = false
                    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = AmoledCard)) {
                        // The copy action stores the active tab's current URL, shows a toast and
                        // closes the dialog.
                        Icon(Icons.Default.Create, null, Modifier.size(12.dp), NeonGreen)
                        Spacer(Modifier.width(6.dp))
                        Text("Copy Page URL to Clipboard", color = TextMain, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(8.dp))

                    // Action: Reload Page
                    Button(onClick = {
                        webViewMap[activeTabId]?.reload()
                        showToolsDialog = false
                    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = AmoledCard)) {
                        // This does the same thing as the toolbar reload button, then closes the
                        // dialog.
                        Icon(Icons.Default.Refresh, null, Modifier.size(12.dp), TextMuted)
                        Spacer(Modifier.width(6.dp))
                        Text("Reload Current Tab Page", color = TextMain, fontSize = 11.sp)
                    }
                    // The next action clears all cookies and all web storage through the
                    // process-wide CookieManager and WebStorage singletons, so every tab's session
                    // is affected, not only the active one. removeAllCookies is given no callback,
                    // flush then persists the cookie store, and only the active tab is reloaded
                    // afterward.
                    Spacer(Modifier.height(8.dp))

                    // Action: Clear WebView cookies and web storage
                    Button(onClick = {
                        val cm = CookieManager.getInstance()
                        cm.removeAllCookies(null)
                        cm.flush()
                        WebStorage.getInstance().deleteAllData()
                        Toast.makeText(context, "Website cookies and session storage cleared.", Toast.LENGTH_SHORT).show()
                        webViewMap[activeTabId]?.reload()
                        showToolsDialog = false
                    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FF0055))) {
                        Icon(Icons.Default.Warning, null, Modifier.size(12.dp), Color(0xFFFF8A80))
                        Spacer(Modifier.width(6.dp))
                        Text("Clear Session Storage & Cookies", color = Color(0xFFFF8A80), fontSize = 11.sp)
                    }

                    Spacer(Modifier.height(14.dp))
                    // This button closes the tools dialog without running any of its actions.
                    Button(onClick = { showToolsDialog = false }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = AmoledSurfaceElevated)) {
                        Text("Close", fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
