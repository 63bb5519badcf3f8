/*
 * Robolectric tests drive the browser tab by calling the WebView's client callbacks directly, then
 * check the Compose chrome, the repository and Robolectric's WebView shadow. findWebView walks the
 * window's view tree to reach the WebView the screen hosts. Its webViewClient and webChromeClient
 * then stand in for real page events. RecordingWebView pages collect each evaluated script, so the
 * tests can count injections per callback. Clicks on toolbar, dialog and menu controls are checked
 * through the shadow's recorded loads, history, reloads and JavaScript, and through the clipboard,
 * cookies and toasts.
 */
package com.example.ui.browser

import android.content.ClipboardManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.input.ImeAction
import androidx.core.view.children
import com.example.MainActivity
import com.example.RecordingWebView
import com.example.model.Userscript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeBrowserViewTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth-first search: returns the view itself when it is a WebView, otherwise the first match
     * among its children in order, or null if there is none.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    /**
     * The !! fails the test at once if no WebView is in the hierarchy.
     */
    private val webView get() = findWebView(composeRule.activity.window.decorView)!!
    private val client get() = webView.webViewClient
    /**
     * The address bar is the editable field whose IME action is Go, which tells it apart from
     * other text fields.
     */
    private val addressField get() = composeRule.onNode(hasSetTextAction() and hasImeAction(ImeAction.Go))
    private val inDialog = hasAnyAncestor(isDialog())
    /**
     * Buttons inside a dialog, in composition order; the tabs test relies on add coming first and
     * a close button per tab after it.
     */
    private val dialogButtons
        get() = composeRule.onAllNodes(inDialog and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /**
     * Replacing the text and sending the Go action submits the address; waitForIdle lets the load
     * and recomposition settle before any assertion.
     */
    private fun typeAddress(text: String) {
        addressField.performTextReplacement(text)
        addressField.performImeAction()
        composeRule.waitForIdle()
    }

    @Test
    fun finishedPageGoesToHistoryAndGetsItsMatchingScripts() {
        val repository = composeRule.activity.repository
        // The seeded scripts are deleted so that only the four scripts below can match.
        repository.scripts.value.forEach { repository.deleteScript(it.id) }
        // Other never matches the test URL, Off matches but is disabled, Start runs at
        // document-start on any scheme and subdomain, and End runs by default but excludes private
        // paths.
        repository.saveScript(Userscript(id = "other", name = "Other", matches = listOf("https://other.org/*"), code = "/*other*/"))
        repository.saveScript(Userscript(id = "off", name = "Off", matches = listOf("https://www.example.com/*"), code = "/*off*/", enabled = false))
        repository.saveScript(Userscript(id = "start", name = "Start", matches = listOf("*://*.example.com/*"), runAt = "document-start", code = "/*start*/"))
        repository.saveScript(Userscript(id = "end", name = "End", matches = listOf("https://www.example.com/*"), excludes = listOf("*/private/*"), code = "/*end*/"))
        composeRule.waitForIdle()
        val page = RecordingWebView(composeRule.activity)
        val url = "https://www.example.com/page"

        // Commit-visible injects document-start scripts only: a single evaluation holding Start's
        // code along with a window.GM_addStyle definition.
        client.onPageCommitVisible(page, url)
        assertEquals(1, page.evaluated.size)
        assertTrue(page.evaluated[0].contains("/*start*/") && page.evaluated[0].contains("window.GM_addStyle"))

        page.evaluated.clear()
        // Page-finished injects End, with window.GM_setValue in the same evaluation, and records
        // the URL at the top of history.
        client.onPageFinished(page, url)
        assertEquals(1, page.evaluated.size)
        assertTrue(page.evaluated[0].contains("/*end*/") && page.evaluated[0].contains("window.GM_setValue"))
        assertEquals(url, repository.history.value.first().url)

        page.evaluated.clear()
        // End's exclude pattern drops it for this URL and Start does not run on finish, so nothing
        // is evaluated.
        client.onPageFinished(page, "https://www.example.com/private/inbox")
        assertEquals(emptyList<String>(), page.evaluated)

        // The badge counts the scripts that match the tab's page; Run Now injects one again.
        client.onPageFinished(page, url)
        // For this URL the badge reads 2. Its first Run Now evaluates End's code in the tab's own
        // WebView, not in the recording page.
        composeRule.onNodeWithText("\u26a1 2").performClick()
        composeRule.onAllNodesWithText("Run Now").onFirst().performClick()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("/*end*/"))
    }

    @Test
    fun pageTitleAndProgressReachTheTab() {
        val chrome = webView.webChromeClient!!
        // Progress 40 appears as a progress bar at 0.4 on a 0 to 1 range.
        chrome.onProgressChanged(webView, 40)
        composeRule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.4f, 0f..1f)))
            .assertExists()
        chrome.onReceivedTitle(webView, "Kotlin Docs")
        // At 100 the progress bar is removed altogether.
        chrome.onProgressChanged(webView, 100)
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertDoesNotExist()
        // The "1" is the tab count; the tabs dialog it opens lists the title received from the
        // page.
        composeRule.onNodeWithText("1").performClick()
        composeRule.onNodeWithText("Kotlin Docs").assertExists()
    }

    @Test
    fun addressesLoadAndWordsAreSearched() {
        typeAddress("example.org/a?b")
        assertEquals("https://example.org/a?b", shadowOf(webView).lastLoadedUrl)
        typeAddress("kotlin flow")
        // Text containing a space is treated as a search: it is percent-encoded into a Google
        // query.
        assertEquals("https://www.google.com/search?q=kotlin%20flow", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backForwardAndReloadDriveTheTabsWebView() {
        val page = shadowOf(webView)
        // Two history entries give the shadow something to go back over; each page-finished
        // callback runs before the button that depends on the tab's new state.
        page.pushEntryToHistory("https://first.example")
        page.pushEntryToHistory("https://second.example")
        client.onPageFinished(webView, "https://second.example")
        composeRule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, page.goBackInvocations)
        client.onPageFinished(webView, "https://first.example")
        composeRule.onNodeWithContentDescription("Forward").performClick()
        assertEquals(1, page.goForwardInvocations)
        composeRule.onNodeWithContentDescription("Reload").performClick()
        assertEquals(1, page.reloadInvocations)
    }

    @Test
    fun quickLinksLoadInTheTabAndBookmarkAddsThePage() {
        composeRule.onNodeWithText("Wikipedia").performClick()
        assertEquals("https://wikipedia.org", shadowOf(webView).lastLoadedUrl)
        // Finishing a different page updates the tab's URL, so Bookmark stores that page rather
        // than the quick link.
        client.onPageFinished(RecordingWebView(composeRule.activity), "https://wikipedia.org/wiki/Kotlin")
        composeRule.onNodeWithText("Bookmark").performClick()
        assertEquals("https://wikipedia.org/wiki/Kotlin", composeRule.activity.repository.bookmarks.value.first().url)
    }

    @Test
    fun toolsCopyTheUrlReloadAndClearCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://portal.example", "session=1")
        composeRule.onNodeWithContentDescription("Tools").performClick()
        composeRule.onNodeWithText("Copy Page URL to Clipboard").performClick()
        val clipboard = composeRule.activity.getSystemService(ClipboardManager::class.java)!!
        // Copy puts the current tab's URL on the clipboard as the first item.
        assertEquals("https://portal.example", clipboard.primaryClip!!.getItemAt(0).text.toString())

        composeRule.onNodeWithContentDescription("Tools").performClick()
        composeRule.onNodeWithText("Reload Current Tab Page").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        composeRule.onNodeWithContentDescription("Tools").performClick()
        composeRule.onNodeWithText("Clear Session Storage & Cookies").performClick()
        // Clearing removes the site's cookie and confirms with a toast.
        assertEquals(null, cookies.getCookie("https://portal.example"))
        assertEquals("Website cookies and session storage cleared.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scriptLinksAndTypedScriptAddressesOpenTheImporter() {
        // A hand-built main-frame request for a .user.js URL, standing in for a tapped link.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://cdn.example/tool.user.js")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client is called on the UI thread; returning true means it takes over the navigation
        // and opens the importer with the URL filled in.
        composeRule.runOnUiThread { assertTrue(client.shouldOverrideUrlLoading(webView, link)) }
        composeRule.onNodeWithText("https://cdn.example/tool.user.js").assertExists()

        composeRule.onNodeWithText("Browser").performClick()
        typeAddress("site.example/a.user.js")
        composeRule.onNodeWithText("UNIVERSAL SCRIPT URL IMPORT").assertExists()
        composeRule.onNodeWithText("site.example/a.user.js").assertExists()
    }

    @Test
    fun tabsAreAddedSelectedAndClosedButNeverTheLast() {
        composeRule.onNodeWithText("1").performClick()
        dialogButtons.onFirst().performClick() // add
        composeRule.onNodeWithText("2").assertExists()
        composeRule.onNode(hasText("https://home.example") and hasSetTextAction()).assertExists()

        composeRule.onNodeWithText("2").performClick()
        // Clicking the dialog row that contains the first tab's URL switches back to that tab.
        composeRule.onNode(inDialog and hasClickAction() and hasText("https://portal.example", substring = true)).performClick()
        composeRule.onNode(hasText("https://portal.example") and hasSetTextAction()).assertExists()

        composeRule.onNodeWithText("2").performClick()
        // The second dialog button closes the first tab, leaving the home tab selected; with one
        // tab left no close button remains.
        dialogButtons[1].performClick() // close the first tab
        composeRule.onNodeWithText("Browser Tabs (1)").assertExists()
        assertEquals(1, dialogButtons.fetchSemanticsNodes().size) // add only: the last tab has no close
        composeRule.onNode(hasText("https://home.example") and hasSetTextAction()).assertExists()
    }
}
