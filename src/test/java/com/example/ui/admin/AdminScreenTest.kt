/*
 * Robolectric Compose tests drive the admin tab of MainActivity and check both what the screen
 * shows and what the repository holds. Most tests call openAdmin, which first logs in an admin
 * session through the repository, so the console opens without a master key. The tests then find
 * fields and buttons by their labels. Stored state is checked through a second ScriptRepository
 * built on the same activity. Unlock results and toasts come from coroutines on Dispatchers.Main,
 * so the tests poll for them with waitForMainThread instead of asserting right away.
 */
package com.example.ui.admin

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.waitForMainThread
import com.example.data.ScriptRepository
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.FirebaseStub

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    // Screen coroutines resume on the main thread, as in the app, so they may show toasts.
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * A getter, so every access reads the repository the running activity and its screens use.
     */
    private val repository get() = composeRule.activity.repository
    /**
     * Every node with the Switch role, in composition order; the link and key tests index into it
     * and depend on the two settings switches coming first.
     */
    private val switches get() = composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))

    /**
     * A fresh repository over the same activity; values read from it show what was stored, not
     * just what the screen's in-memory flows hold.
     */
    private fun restartedRepository() = ScriptRepository(composeRule.activity)
    /**
     * Finds the single editable node whose text includes the label, scrolled into view so text
     * replacement reaches it; more than one match fails the lookup.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    /**
     * Scrolls before clicking so buttons further down the console can still be pressed.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Returns false instead of throwing when nothing matches, so it can serve as a polling
     * condition for waitForMainThread.
     */
    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()


    /**
     * Fills the user access-key gate and submits it; unlike field it does not scroll, because the
     * gate is looked up directly.
     */
    private fun enterAccessKey(key: String) {
        composeRule.onNode(hasSetTextAction() and hasText("Access key")).performTextReplacement(key)
        composeRule.onNodeWithText("Unlock").performClick()
    }

    /**
     * With unlocked true the repository session is active before navigation, so the console shows
     * directly; with false the master-key lock screen appears.
     */
    private fun openAdmin(unlocked: Boolean = true) {
        if (unlocked) repository.loginAdminSession()
        composeRule.onNodeWithText("Admin").performClick()
    }

    /**
     * Submitting is asynchronous, so callers wait for the error text or the console rather than
     * asserting immediately.
     */
    private fun unlock(masterKey: String) {
        field("Master key").performTextReplacement(masterKey)
        click("Unlock")
    }

    @Test
    fun wrongMasterKeyShowsTheErrorAndTheRightOneUnlocks() {
        openAdmin(unlocked = false)
        // A wrong key must show the error and leave the session inactive.
        unlock("not-the-key")
        composeRule.waitForMainThread { shown("Authorization failed: Invalid master key.") }
        assertFalse(repository.isAdminSessionActive.value)

        unlock("ADMIN_KEY_PLACEHOLDER")
        composeRule.waitForMainThread { shown("ADMIN CONSOLE") }
        // The restarted repository also reports an active session, so a correct unlock is stored
        // and not only flagged in memory.
        assertTrue(restartedRepository().isAdminSessionActive.value)

        // Lock must return to the access screen and clear the stored session too.
        click("Lock")
        composeRule.onNodeWithText("ADMIN ACCESS").assertExists()
        assertFalse(restartedRepository().isAdminSessionActive.value)
    }

    @Test
    fun savedTitleShowsInTheMainScreenAndSurvivesARestart() {
        openAdmin()
        field("App title").performTextReplacement("My Script Portal")
        field("Announcement").performTextReplacement("Maintenance at noon")
        click("Save Settings")
        // The edit fields still hold the same text, so excluding editable nodes leaves only the
        // title and announcement shown on the main screen.
        composeRule.onNode(hasText("My Script Portal") and !hasSetTextAction()).assertExists()
        composeRule.onNode(hasText("Maintenance at noon") and !hasSetTextAction()).assertExists()
        assertEquals("My Script Portal", restartedRepository().branding.value.appTitle)
    }

    @Test
    fun linksAreAddedMovedSwitchedOffAndDeleted() {
        openAdmin()
        field("Link title").performTextReplacement("Docs")
        field("Link URL").performTextReplacement("https://docs.example")
        click("Add Link")
        // A new link is appended at the end of the list.
        assertEquals("Docs", repository.webLinks.value.last().title)

        // The last Move up button belongs to Docs, so one click swaps it with the link above; with
        // six links Docs moves from index 5 to index 4, ahead of GitHub.
        composeRule.onAllNodesWithContentDescription("Move up").onLast().performScrollTo().performClick()
        assertEquals(listOf("Docs", "GitHub"), repository.webLinks.value.takeLast(2).map { it.title })
        // The new order is stored as well: a restarted repository also finds Docs at index 4.
        assertEquals(4, restartedRepository().webLinks.value.indexOfFirst { it.title == "Docs" })

        // The Browser tab lists links by title; Docs appears there while it is active.
        composeRule.onNodeWithText("Browser").performClick()
        composeRule.onNodeWithText("Docs").assertExists()
        composeRule.onNodeWithText("Admin").performClick()
        switches[2 + 4].performScrollTo().performClick() // after the two settings switches: the fifth link, Docs
        // The switch writes the active flag of the stored link, and inactive links disappear from
        // the Browser tab.
        assertFalse(repository.webLinks.value[4].active)
        composeRule.onNodeWithText("Browser").performClick()
        composeRule.onNodeWithText("Docs").assertDoesNotExist()

        composeRule.onNodeWithText("Admin").performClick()
        // Delete buttons follow the same order as the links, so index 4 removes Docs, and the
        // deletion reaches storage.
        composeRule.onAllNodesWithContentDescription("Delete link")[4].performScrollTo().performClick()
        assertEquals(null, restartedRepository().webLinks.value.find { it.title == "Docs" })
    }

    @Test
    fun createdKeyOpensTheGateUntilDisabled() {
        openAdmin()
        field("Key label").performTextReplacement("Tester")
        click("Create Key")
        val key = repository.userKeys.value.single()
        // Only the SHA-256 of the raw key is kept as keyHash; the raw key is shown once on screen
        // for copying.
        assertEquals(repository.sha256(key.rawKeyDisplay), key.keyHash)
        composeRule.onNodeWithText(key.rawKeyDisplay).assertExists()

        // Turning requireUserLogin on through the repository makes the access-key gate appear, so
        // the new key can be tried on it.
        repository.saveBranding(repository.branding.value.copy(requireUserLogin = true))
        enterAccessKey(key.rawKeyDisplay)
        composeRule.onNodeWithText("Admin").performClick()

        // The last switch belongs to the only user key; turning it off brings the gate back, and
        // the same key is then refused.
        switches.onLast().performScrollTo().performClick()
        composeRule.onNodeWithText("ACCESS KEY REQUIRED").assertExists()
        enterAccessKey(key.rawKeyDisplay)
        composeRule.onNodeWithText("Invalid, disabled or expired access key.").assertExists()
    }

    @Test
    fun rotatedKeyUnlocksAndTheOldOneDoesNot() {
        openAdmin()
        click("Rotate Master Key")
        // A click with the new-key field empty only shows a toast asking for a key and rotates
        // nothing.
        assertEquals("Enter a new master key", ShadowToast.getTextOfLatestToast())
        // The key is entered with surrounding spaces; the later unlock with "fresh-key" shows that
        // rotation trims it.
        field("New master key").performTextReplacement("  fresh-key ")
        click("Rotate Master Key")
        composeRule.waitForMainThread { ShadowToast.getTextOfLatestToast() == "Master Admin Key rotated successfully." }

        click("Lock")
        // After rotation the previous master key is refused, and only the new one opens the
        // console.
        unlock("ADMIN_KEY_PLACEHOLDER")
        composeRule.waitForMainThread { shown("Authorization failed: Invalid master key.") }
        unlock("fresh-key")
        composeRule.waitForMainThread { shown("ADMIN CONSOLE") }
    }

    @Test
    fun checkConnectionToastsTheStatus() {
        // A local Firebase stub is started and its URL is passed in through the system property;
        // finally stops the stub and clears the property so later tests do not see it.
        val stub = FirebaseStub.start(0)
        System.setProperty("scripthub.firebase.url", stub.url())
        try {
            openAdmin()
            click("Check Connection")
            // The connection result arrives as a toast from a main-thread coroutine, so the test
            // polls until the text starts with "Connected".
            composeRule.waitForMainThread { ShadowToast.getTextOfLatestToast()?.startsWith("Connected") == true }
        } finally {
            stub.stop()
            System.clearProperty("scripthub.firebase.url")
        }
    }
}
