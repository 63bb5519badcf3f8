package com.example

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val bottomBarLabels
        get() = composeRule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun launchShowsTitleAndTabsThenImport() {
        // What the main screen shows, printed for the README's start command.
        println(composeRule.onRoot().printToString())
        composeRule.onNodeWithText("Universal Script Hub").assertIsDisplayed()
        assertEquals(AppNavTab.entries.map { it.label }, bottomBarLabels)

        composeRule.onNodeWithText("Import").performClick()
        composeRule.onNodeWithText("UNIVERSAL SCRIPT URL IMPORT").assertIsDisplayed()
    }
}
