/*
 * Robolectric Compose tests cover the Import screen: fetching a userscript by URL, parsing pasted
 * code, reviewing the parsed header, and saving. A MockWebServer is started before each test,
 * after which the Import tab is opened, and the server is shut down after each test. Every fetch
 * request is answered with the next queued response. Fetch results and error toasts come from
 * coroutines on Dispatchers.Main, so the tests wait for them with waitForMainThread. Saved scripts
 * are read back through a fresh ScriptRepository.
 */
package com.example.ui.importscreen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.waitForMainThread
import com.example.data.ScriptRepository
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {
    // Screen coroutines resume on the main thread, as in the app, so they may show toasts.
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own server.
     */
    private val server = MockWebServer()
    /**
     * A minimal userscript with a metadata block; trimIndent removes the shared indentation so the
     * header lines start at column 0.
     */
    private val script = """
        // ==UserScript==
        // @name     Video Speed
        // @version  3.1
        // @match    https://video.example/*
        // ==/UserScript==
        document.querySelector('video').playbackRate = 2;
    """.trimIndent()

    @Before
    fun openImport() {
        server.start()
        composeRule.onNodeWithText("Import").performClick()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * The URL input is the first editable node on the screen.
     */
    private val urlField get() = composeRule.onAllNodes(hasSetTextAction()).onFirst()

    /**
     * Names come from storage, in stored order, through a fresh repository.
     */
    private fun storedNames() = ScriptRepository(composeRule.activity).scripts.value.map { it.name }

    private fun fetch(path: String) {
        // server.url gives an absolute URL on the mock server's local port.
        urlField.performTextReplacement(server.url(path).toString())
        composeRule.onNodeWithText("Fetch & Validate Script").performClick()
    }

    private fun waitForToast(text: String) = composeRule.waitForMainThread { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun urlImportIsReviewedThenSaved() {
        server.enqueue(MockResponse().setBody(script))
        fetch("/speed.user.js")
        // The fetch finishes asynchronously; the review then shows the name and match pattern
        // parsed from the header.
        composeRule.waitForMainThread { composeRule.onAllNodesWithText("Name: Video Speed").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Matches: https://video.example/*").assertExists()
        composeRule.onNodeWithText("Save Only").performClick()
        // Save Only stores the script without navigating anywhere; the new script comes first in
        // the stored list.
        assertEquals("Saved to Hub", ShadowToast.getTextOfLatestToast())
        assertEquals("Video Speed", storedNames().first())
        // The fetched URL is stored as the script's sourceUrl.
        assertEquals(server.url("/speed.user.js").toString(), composeRule.activity.repository.scripts.value.first().sourceUrl)
    }

    @Test
    fun saveAndOverrideVisitOpensTheMatchedSite() {
        server.enqueue(MockResponse().setBody(script.replace("https://video.example/*", "*://video.example/*")))
        fetch("/speed.user.js")
        composeRule.waitForMainThread { composeRule.onAllNodesWithText("Save & Override Visit").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Save & Override Visit").performClick()
        assertEquals("Video Speed", storedNames().first())
        composeRule.onNode(hasText("https://video.example") and hasSetTextAction()).assertExists()

        composeRule.onNodeWithText("Import").performClick()
        server.enqueue(MockResponse().setBody(script.replace("https://video.example/*", "https://*.clips.example/*")))
        fetch("/clips.user.js")
        composeRule.waitForMainThread { composeRule.onAllNodesWithText("Save & Override Visit").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Save & Override Visit").performClick()
        composeRule.onNode(hasText("https://clips.example") and hasSetTextAction()).assertExists()
    }

    @Test
    fun failedDownloadsExplainThemselves() {
        // Blank input is rejected with a toast before any request is made.
        urlField.performTextReplacement("  ")
        composeRule.onNodeWithText("Fetch & Validate Script").performClick()
        assertEquals("Please enter a script URL", ShadowToast.getTextOfLatestToast())

        // A 404 response is reported with its status code and class.
        server.enqueue(MockResponse().setResponseCode(404))
        fetch("/missing.js")
        waitForToast("HTTP 404: Client Error")

        // An empty body is refused.
        server.enqueue(MockResponse().setBody(""))
        fetch("/empty.js")
        waitForToast("Remote file is empty")

        // A body that is an HTML page is rejected as not being JavaScript.
        server.enqueue(MockResponse().setBody("<!DOCTYPE html><html><body>Sign in</body></html>"))
        fetch("/page.js")
        waitForToast("Received an HTML webpage or redirect instead of JavaScript code. Verify the URL points to a raw script file.")
        // None of the failed fetches saved anything; storage still holds only the two seeded
        // scripts.
        assertEquals(listOf("AMOLED Pure Dark Inverter", "Universal URL Tracker Cleaner"), storedNames())
    }

    @Test
    fun pastedCodeIsReviewedThenSaved() {
        // The button sits further down the lazy list, so the list is scrolled to it first;
        // pressing it with an empty editor only shows a toast.
        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Parse & Review"))
        composeRule.onNodeWithText("Parse & Review").performScrollTo().performClick()
        assertEquals("Editor is empty", ShadowToast.getTextOfLatestToast())

        // The editor is found by its placeholder text; pasted code is parsed on the spot, with no
        // fetch and no waiting.
        composeRule.onNode(hasSetTextAction() and hasText("Paste your script content here...")).performTextReplacement(script)
        composeRule.onNodeWithText("Parse & Review").performScrollTo().performClick()
        composeRule.onNodeWithText("Name: Video Speed").assertExists()
        composeRule.onNodeWithText("Save Only").performClick()
        assertEquals("Video Speed", storedNames().first())
    }
}
