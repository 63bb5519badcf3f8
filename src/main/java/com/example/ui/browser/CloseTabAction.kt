/*
 * Closing a tab destroys its WebView, removes it from the view map and the tab list, and reselects
 * a tab if the closed one was active.
 */
package com.example.ui.browser

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.example.model.WebTab

class CloseTabAction(
    private val tab: WebTab,
    private val webViewMap: MutableMap<String, WebView>,
    private val tabsState: MutableState<List<WebTab>>,
    private val activeTabIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val idToDestroy = tab.id
        webViewMap[idToDestroy]?.destroy()
        webViewMap.remove(idToDestroy)
        tabsState.value = tabsState.value.filter { it.id != idToDestroy }
        if (activeTabIdState.value == idToDestroy) {
            // Picks the first remaining tab; first() throws if no tab remains.
            activeTabIdState.value = tabsState.value.first().id
        }
    }
}
