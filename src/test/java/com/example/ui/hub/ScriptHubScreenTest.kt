/*
 * Robolectric Compose tests exercise the Hub screen, which lists the stored userscripts and offers
 * switch, remove, bookmarklet, edit and run-in-browser actions on each. The @Before step opens the
 * Hub through the bottom bar, so every test begins there. The tests start from the scripts already
 * stored in the repository, using the first of them, and check stored results through
 * restartedRepository, a fresh ScriptRepository over the same activity.
 */
package com.example.ui.hub

import android.content.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.data.ScriptRepository
import com.example.engine.UserscriptParser
import com.example.model.Userscript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptHubScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val repository get() = composeRule.activity.repository
    private fun restartedRepository() = ScriptRepository(composeRule.activity)

    @Before
    fun openHub() {
        // Two nodes are labelled Hub; index 1 is the bottom-bar item.
        composeRule.onAllNodesWithText("Hub")[1].performClick() // the bottom bar's, after the browser's button
    }

    @Test
    fun listsEveryStoredScript() {
        val list = composeRule.onNode(hasScrollToIndexAction())
        // performScrollToNode fails if a name cannot be found in the lazy list, so this checks
        // that every stored script is listed.
        repository.scripts.value.forEach { list.performScrollToNode(hasText(it.name)) }
    }

    @Test
    fun switchDisablesAndRemoveDeletesForGood() {
        val first = repository.scripts.value.first()
        // The first switch belongs to the first script; asserting it is off after one click means
        // it started enabled.
        composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).onFirst()
            .performClick().assertIsOff()
        // The disabled state is stored, as the fresh repository shows.
        assertFalse(restartedRepository().scripts.value.first { it.id == first.id }.enabled)

        // Remove deletes the first script from the list and from storage.
        composeRule.onAllNodesWithContentDescription("Remove").onFirst().performClick()
        composeRule.onNodeWithText(first.name).assertDoesNotExist()
        assertEquals(null, restartedRepository().scripts.value.find { it.id == first.id })
    }

    @Test
    fun bookmarkletDialogShowsTheGeneratedText() {
        val first = repository.scripts.value.first()
        composeRule.onAllNodesWithText("Bookmarklet").onFirst().performClick()
        // The expected text comes from the same parser function, applied to the first script's
        // code; the dialog shows it verbatim and Copy puts exactly that on the clipboard.
        val bookmarklet = UserscriptParser.generateChromeBookmarklet(first.code)
        assertTrue(bookmarklet.startsWith("javascript:"))
        composeRule.onNodeWithText(bookmarklet).assertExists()
        composeRule.onNodeWithText("Copy Bookmarklet").performClick()
        val clipboard = composeRule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(bookmarklet, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun editIsSaved() {
        val first = repository.scripts.value.first()
        composeRule.onAllNodesWithContentDescription("Edit").onFirst().performClick()
        // The dialog's editable fields, in order: the name, then the match pattern.
        val fields = composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextReplacement("Renamed Script")
        // A single pattern typed here is stored as a one-element matches list.
        fields[1].performTextReplacement("https://edited.example/*")
        // Save can sit below the visible part of the dialog, so it is scrolled to first.
        composeRule.onNodeWithText("Save").performScrollTo().performClick()

        val saved = restartedRepository().scripts.value.first { it.id == first.id }
        assertEquals("Renamed Script", saved.name)
        assertEquals(listOf("https://edited.example/*"), saved.matches)
        composeRule.onNodeWithText("Renamed Script").assertExists()
    }

    @Test
    fun runInBrowserOpensThePatternsDomain() {
        repository.saveScript(Userscript(name = "Domain Script", matches = listOf("*://*.example.com/*"), code = "1"))
        composeRule.onAllNodesWithText("Run In Browser").onFirst().performClick()
        composeRule.onNode(hasText("https://example.com") and hasSetTextAction()).assertExists()

        composeRule.onAllNodesWithText("Hub")[1].performClick()
        repository.deleteScript(repository.scripts.value.first().id)
        composeRule.onAllNodesWithText("Run In Browser").onFirst().performClick() // a universal pattern
        composeRule.onNode(hasText("https://google.com") and hasSetTextAction()).assertExists()
    }
}
