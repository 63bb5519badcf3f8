/*
 * Packages a userscript injection as a () -> Unit callback.
 */
package com.example.ui.browser

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.example.engine.UserscriptEngine
import com.example.model.Userscript

class InjectScriptAction(
    private val webViewMap: Map<String, WebView>,
    private val activeTabId: MutableState<String>,
    private val script: Userscript
) : () -> Unit {
    override fun invoke() {
        // Looks up the active tab's WebView at each call; with no entry for that id, nothing is
        // injected.
        webViewMap[activeTabId.value]?.let { view -> UserscriptEngine.injectIntoWebView(view, script, script.runAt) }
    }
}
