package com.example.ui.browser

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.example.model.WebTab

class TabWebChromeClient(
    private var tabsDelegate: MutableState<List<WebTab>>,
    private val activeTab: WebTab
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        tabsDelegate.value = tabsDelegate.value.map {
            // A progress of 100 clears isLoading; any lower value sets it.
            if (it.id == activeTab.id) it.copy(
                isLoading = newProgress < 100,
                progress = newProgress
            ) else it
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Null or empty titles keep the previous title.
        if (!title.isNullOrEmpty()) {
            tabsDelegate.value = tabsDelegate.value.map {
                if (it.id == activeTab.id) it.copy(title = title) else it
            }
        }
    }
}
