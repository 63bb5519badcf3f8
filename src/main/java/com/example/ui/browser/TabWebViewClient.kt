/*
 * Drives one tab's page lifecycle: start, finish and main-frame errors update that tab's entry,
 * and matching enabled userscripts are injected at commit or finish depending on their runAt.
 * Finishing a page also records history and flushes cookies. Links to script files go to the
 * import callback instead of loading, and a crashed renderer is detached, destroyed and dropped
 * from the WebView map.
 */
package com.example.ui.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.ScriptRepository
import com.example.engine.UserscriptEngine
import com.example.engine.UserscriptParser
import com.example.model.Userscript
import com.example.model.WebTab

/**
 * Callbacks for one tab's WebView. Each state update replaces the whole list and changes only the
 * entry whose id matches this client's tab.
 */
class TabWebViewClient(
    private val tabsState: MutableState<List<WebTab>>,
    private val tab: WebTab,
    private val scriptsState: State<List<Userscript>>,
    private val repository: ScriptRepository,
    private val onImportScriptUrl: (String) -> Unit,
    private val webViewMap: MutableMap<String, WebView>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // A null URL is stored as empty, and progress 20 shows that loading has begun before real
        // values arrive.
        val currentUrl = url ?: ""
        tabsState.value = tabsState.value.map {
            if (it.id == tab.id) it.copy(url = currentUrl, isLoading = true, progress = 20)
            else it
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        val currentUrl = url ?: view?.url ?: ""
        val scripts = scriptsState.value
        // Only document-start scripts run here, at the first visible commit; the complementary
        // filter in onPageFinished takes every other runAt.
        scripts.filter { 
            it.enabled && it.runAt == "document-start" && UserscriptParser.matchesUrl(currentUrl, it.matches, it.includes, it.excludes)
        }.forEach { script ->
            view?.let { UserscriptEngine.injectIntoWebView(it, script, "document-start") }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val currentUrl = url ?: ""
        // Without a page title the URL is used, both for the tab and for the history entry.
        val title = view?.title ?: currentUrl
        tabsState.value = tabsState.value.map {
            if (it.id == tab.id) it.copy(
                title = title,
                url = currentUrl,
                isLoading = false,
                progress = 100,
                canGoBack = view?.canGoBack() ?: false,
                canGoForward = view?.canGoForward() ?: false
            ) else it
        }
        repository.addHistory(title, currentUrl)
        // Writes in-memory cookies to persistent storage so they outlive the process.
        CookieManager.getInstance().flush()

        // Inject all matching scripts not run at document-start, as document-end and document-idle
        val scripts = scriptsState.value
        scripts.filter { 
            it.enabled && it.runAt != "document-start" && UserscriptParser.matchesUrl(currentUrl, it.matches, it.includes, it.excludes)
        }.forEach { script ->
            view?.let { 
                // Both timings are offered; injectIntoWebView runs each script only at the one
                // that fits its runAt, so it is injected once.
                UserscriptEngine.injectIntoWebView(it, script, "document-end")
                UserscriptEngine.injectIntoWebView(it, script, "document-idle")
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false lets the WebView load the URL itself, including when the request or URL
        // is missing.
        val url = request?.url?.toString() ?: return false
        // Any URL ending in .js, not only .user.js, or containing this path goes to import;
        // returning true stops navigation there.
        if (url.endsWith(".user.js", ignoreCase = true) || 
            url.endsWith(".js", ignoreCase = true) ||
            url.contains("/siamvaipro.js")
        ) {
            onImportScriptUrl(url)
            return true
        }
        return false
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Every certificate error cancels the load instead of proceeding.
        handler?.cancel()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; only a main-frame error ends loading, setting progress
        // to 100 so the indicator stops.
        if (request?.isForMainFrame == true) {
            tabsState.value = tabsState.value.map {
                if (it.id == tab.id) it.copy(
                    isLoading = false,
                    progress = 100
                ) else it
            }
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // A null view leaves nothing to clean up, but the crash is still reported as handled.
        if (view == null) return true
        // Remove the crashed renderer from the view hierarchy and destroy it
        try {
            // The view is detached before it is destroyed; any exception is swallowed so the map
            // entry is still removed.
            val parent = view.parent as? ViewGroup
            parent?.removeView(view)
            view.destroy()
        } catch (ignored: Exception) {}
        webViewMap.remove(tab.id)
        // Returning true marks the crash handled so the app keeps running; the tab keeps its list
        // entry but has no WebView in the map.
        return true
    }
}
