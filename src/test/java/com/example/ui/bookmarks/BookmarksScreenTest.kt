/*
 * Robolectric Compose tests cover the Bookmarks tab, which shows saved bookmarks and browsing
 * history. They start from the bookmarks already in the repository and add history entries through
 * the repository before opening the tab. Clicks are checked in two places: the browser's address
 * field, and a fresh ScriptRepository, which confirms that deletions were stored.
 */
package com.example.ui.bookmarks

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.MainActivity
import com.example.data.ScriptRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarksScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val repository get() = composeRule.activity.repository

    /**
     * The lazy list is the node that supports scroll-to-index; performScrollToNode brings rows
     * that are not yet composed into view.
     */
    private val list get() = composeRule.onNode(hasScrollToIndexAction())

    private fun openBookmarksTab() = composeRule.onNodeWithText("Bookmarks").performClick()

    /**
     * The browser's address bar is the editable node, and it shows the URL of whatever was opened.
     */
    private fun assertBrowserShows(url: String) =
        composeRule.onNode(hasText(url) and hasSetTextAction()).assertExists()

    @Test
    fun bookmarkOpensInTheBrowserAndDeleteRemovesItForGood() {
        openBookmarksTab()
        // The test needs at least one bookmark to be present when it starts.
        val first = repository.bookmarks.value.first()
        // The bookmark's delete button is the first unlabelled button.
        composeRule.onAllNodes(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        ).onFirst().performClick()
        composeRule.onNodeWithText(first.title).assertDoesNotExist()
        // Reading through a new repository shows the bookmark is gone from storage, not just from
        // the list.
        assertEquals(null, ScriptRepository(composeRule.activity).bookmarks.value.find { it.id == first.id })

        val second = repository.bookmarks.value.first()
        // After the deletion, the first Open button belongs to the bookmark that is now first.
        composeRule.onAllNodesWithText("Open").onFirst().performClick()
        assertBrowserShows(second.url)
    }

    @Test
    fun historyRowOpensItsUrlAndClearEmptiesIt() {
        // The entries are added oldest first.
        repository.addHistory("Older Page", "https://older.example/")
        repository.addHistory("Newer Page", "https://newer.example/")
        openBookmarksTab()
        list.performScrollToNode(hasText("Older Page"))
        val newerTop = composeRule.onNodeWithText("Newer Page").getUnclippedBoundsInRoot().top
        // Newer Page must sit above Older Page, so history is listed newest first.
        assertTrue(newerTop < composeRule.onNodeWithText("Older Page").getUnclippedBoundsInRoot().top)
        composeRule.onNodeWithText("Newer Page").performClick()
        assertBrowserShows("https://newer.example/")

        openBookmarksTab()
        // The lone Delete control clears the whole history, which the empty stored list afterwards
        // confirms.
        list.performScrollToNode(hasContentDescription("Delete"))
        composeRule.onNodeWithContentDescription("Delete").performClick()
        composeRule.onNodeWithText("Older Page").assertDoesNotExist()
        assertEquals(emptyList<Any>(), ScriptRepository(composeRule.activity).history.value)
    }
}
