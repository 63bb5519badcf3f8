/*
 * Robolectric UI tests that launch MainActivity through a compose rule and check the title, the
 * bottom-bar tabs, the Import tab and the access-key gate. Tabs are found by their semantic
 * Role.Tab and compared label by label, in order, with AppNavTab's entries. The login test writes
 * branding through the activity's own repository, then drives the key field and the Unlock button
 * as a user would.
 */
package com.example

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.example.model.AppBranding
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * As a getter, this is recomputed on every read, so each assertion sees the tabs present at
     * that moment. Each tab's Text values are joined into one label, and an empty list means no
     * tabs are shown.
     */
    private val bottomBarLabels
        get() = composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun launchShowsTitleAndTabsThenImport() {
        // What the main screen shows, printed for the README's start command.
        println(composeRule.onRoot().printToString())
        composeRule.onNodeWithText("Universal Script Hub").assertIsDisplayed()
        // The bar must show exactly the AppNavTab labels, in declaration order.
        assertEquals(AppNavTab.entries.map { it.label }, bottomBarLabels)

        // Tapping Import must switch to the import screen, recognised by its heading.
        composeRule.onNodeWithText("Import").performClick()
        composeRule.onNodeWithText("UNIVERSAL SCRIPT URL IMPORT").assertIsDisplayed()
    }

    @Test
    fun requiredLoginHidesTheTabsUntilAValidKey() {
        val repository = composeRule.activity.repository
        // Saving branding that requires login switches the running activity to the gate without a
        // restart. The announcement appears there, and every tab is hidden.
        repository.saveBranding(AppBranding(requireUserLogin = true, announcement = "Members only"))
        composeRule.onNodeWithText("Members only").assertExists()
        assertEquals(emptyList<String>(), bottomBarLabels)

        val keyField = composeRule.onNode(hasSetTextAction() and hasText("Access key"))
        // A blank key and a wrong key both show the error and keep the tabs hidden.
        for (wrongKey in listOf("  ", "guess")) {
            keyField.performTextReplacement(wrongKey)
            composeRule.onNodeWithText("Unlock").performClick()
            composeRule.onNodeWithText("Invalid, disabled or expired access key.").assertExists()
            assertEquals(emptyList<String>(), bottomBarLabels)
        }
        // The key that a fresh repository accepts as admin key also passes this gate and brings
        // back every tab.
        keyField.performTextReplacement("ADMIN_KEY_PLACEHOLDER")
        composeRule.onNodeWithText("Unlock").performClick()
        assertEquals(AppNavTab.entries.map { it.label }, bottomBarLabels)

        // Signing out returns to the gate.
        composeRule.onNodeWithText("Sign Out").performClick()
        composeRule.onNodeWithText("ACCESS KEY REQUIRED").assertExists()
    }
}
