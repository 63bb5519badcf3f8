/*
 * Mirrors one tab's load progress and page title into the shared tab list, rebuilding the list and
 * copying only the entry whose id matches.
 */
package com.example.ui.browser

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.example.model.WebTab

class TabWebChromeClient(
    private val tabsState: MutableState<List<WebTab>>,
    private val tab: WebTab
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        tabsState.value = tabsState.value.map {
            // isLoading stays true until progress reaches 100; for example, 70 still shows loading
            // and 100 shows done.
            if (it.id == tab.id) it.copy(
                isLoading = newProgress < 100,
                progress = newProgress
            ) else it
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null or empty title keeps the previous one.
        if (!title.isNullOrEmpty()) {
            tabsState.value = tabsState.value.map {
                if (it.id == tab.id) it.copy(title = title) else it
            }
        }
    }
}
