package com.example.ui.browser

import androidx.compose.runtime.MutableState

import com.example.model.WebTab

class SelectTabAction(
    private val tab: WebTab,
    private val activeTabIdDelegate: MutableState<String>,
    private val showTabSwitcherDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Selecting a tab also closes the tab switcher.
        activeTabIdDelegate.value = tab.id
        showTabSwitcherDelegate.value = false
    }
}
