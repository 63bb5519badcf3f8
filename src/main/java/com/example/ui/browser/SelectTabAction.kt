/*
 * Selecting a tab makes its id the active one and hides the tab switcher, as a callable that can
 * serve directly as a click handler.
 */
package com.example.ui.browser

import androidx.compose.runtime.MutableState

import com.example.model.WebTab

class SelectTabAction(
    private val tab: WebTab,
    private val activeTabIdState: MutableState<String>,
    private val showTabSwitcherState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activeTabIdState.value = tab.id
        showTabSwitcherState.value = false
    }
}
