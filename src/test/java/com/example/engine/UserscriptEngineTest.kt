/*
 * Tests of UserscriptParser and UserscriptEngine: header parsing and its fallbacks, rejection of
 * empty and HTML input, URL matching, bookmarklet output, and the code injected into pages. One
 * test runs two injected scripts in Rhino, a JavaScript engine, against a fake localStorage to
 * show that GM storage stays separate per script id. Another test records a WebView's evaluate
 * calls to see which run-at timings lead to injection.
 */
package com.example.engine

import com.example.RecordingWebView
import com.example.model.Userscript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserscriptEngineTest {
    @Test
    fun parseReadsTheHeader() {
        val code = """
            // ==UserScript==
            // @name         Dark Reader Lite
            // @namespace    https://ns.example
            // @version      4.2
            // @description  A dark theme
            // @author       Ada
            // @match        https://a.example/*
            // @include      https://b.example/*
            // @exclude      https://a.example/admin/*
            // @run-at       Document-Start
            // @grant        GM_addStyle
            // @grant        GM_xmlhttpRequest
            // ==/UserScript==
            console.log(1);
        """.trimIndent()
        // Surrounding newlines check that the header is still found after blank lines and that
        // code keeps the exact input text.
        val script = UserscriptParser.parse("\n$code\n").script!!
        assertEquals("Dark Reader Lite", script.name)
        assertEquals("https://ns.example", script.namespace)
        assertEquals("4.2", script.version)
        assertEquals("A dark theme", script.description)
        assertEquals("Ada", script.author)
        assertEquals(listOf("https://a.example/*"), script.matches)
        assertEquals(listOf("https://b.example/*"), script.includes)
        assertEquals(listOf("https://a.example/admin/*"), script.excludes)
        // The run-at value is lowercased.
        assertEquals("document-start", script.runAt)
        // Compared exactly, so order matters: both declared grants are kept, with GM_setValue,
        // GM_getValue and GM_notification between them.
        assertEquals(listOf("GM_addStyle", "GM_setValue", "GM_getValue", "GM_notification", "GM_xmlhttpRequest"), script.grants)
        // The header names no category, so the parser derives this one.
        assertEquals("UI & Themes", script.category)
        assertEquals("\n$code\n", script.code)
    }

    @Test
    fun parseWithoutHeaderDerivesFromTheSourceUrl() {
        // With no header, the name is the file name without .user.js and the namespace is the
        // URL's scheme and host. Matches cover the host's subdomains and then every URL.
        val script = UserscriptParser.parse("alert(1)", "https://cdn.example/tools/auto-clicker.user.js").script!!
        assertEquals("auto-clicker", script.name)
        assertEquals("https://cdn.example", script.namespace)
        assertEquals(listOf("*://*.cdn.example/*", "*://*/*"), script.matches)
        assertEquals("document-end", script.runAt)
        assertEquals("Automation", script.category)

        // An unknown run-at value falls back to document-end, and a header without @name gets
        // Custom Script as its name.
        val odd = UserscriptParser.parse("// ==UserScript==\n// @run-at sometime\n// ==/UserScript==").script!!
        assertEquals("document-end", odd.runAt)
        assertEquals("Custom Script", odd.name)
    }

    @Test
    fun parseRejectsEmptyTextAndHtmlPages() {
        val empty = UserscriptParser.parse("   ")
        assertFalse(empty.isValid)
        assertEquals("Script content is empty", empty.errorMessage)
        // A fetched HTML page, such as a browser check, is flagged and yields no script.
        val html = UserscriptParser.parse("<html><head></head><body>Checking your browser</body></html>")
        assertFalse(html.isValid)
        assertTrue(html.isHtmlPage)
        assertNull(html.script)
    }

    @Test
    fun urlMatchingFollowsMatchIncludeAndExcludeRules() {
        fun matches(url: String, m: List<String>, i: List<String> = emptyList(), e: List<String> = emptyList()) =
            UserscriptParser.matchesUrl(url, m, i, e)
        assertTrue(matches("https://example.com/page", listOf("https://example.com/*")))
        assertFalse(matches("http://example.com/page", listOf("https://example.com/*")))
        assertTrue(matches("https://www.example.com/", listOf("*://*.example.com/*")))
        assertFalse(matches("https://example.org/", listOf("*://*.example.com/*")))
        assertTrue(matches("ftp://any.where/x", listOf("<all_urls>")))
        assertTrue(matches("https://b.example/x", emptyList(), listOf("https://b.example/*")))
        assertFalse(matches("https://a.example/admin/x", listOf("*://*/*"), e = listOf("https://a.example/admin/*")))
        assertFalse(matches("", listOf("*://*/*")))
    }

    @Test
    fun bookmarkletDropsCommentsAndKeepsUrls() {
        val code = "/* header */\nvar u = 'https://x.example/a'; // go there\nlocation.href = u;"
        // Both comments are dropped, and each newline becomes a space, which is why two spaces
        // stand where the line comment was. The // inside the quoted URL survives. The code is
        // wrapped in a function with try/catch that logs and alerts on errors.
        assertEquals(
            "javascript:(function(){try{var u = 'https://x.example/a';  location.href = u;}catch(e){console.error('[ScriptHub Error]',e);alert('Script Error: '+e.message);}})();",
            UserscriptParser.generateChromeBookmarklet(code)
        )
    }

    @Test
    fun injectedCodeCarriesPolyfillsBeforeTheScript() {
        val script = Userscript(id = "7", name = "Say \"hi\"", code = "GM_setValue('x', 1);")
        val injected = UserscriptEngine.generateInjectedCode(script)
        // The polyfills must be defined before the script's own code. Storage keys carry the
        // scripthub_ prefix plus the id, and the name is escaped into a JavaScript string literal.
        assertTrue(injected.indexOf("window.GM_setValue = function") < injected.indexOf("GM_setValue('x', 1);"))
        assertTrue(injected.contains("'scripthub_7_' + key"))
        assertTrue(injected.contains("name: \"Say \\\"hi\\\"\""))
    }

    @Test
    fun eachInjectedScriptKeepsItsOwnStorage() {
        val cx = Context.enter()
        try {
            val page = cx.initStandardObjects()
            fun run(js: String) = cx.evaluateString(page, js, "page", 1, null)
            // Minimal page globals: window is the global object, console does nothing, and
            // localStorage writes into a plain store object that the test can read.
            run("""
                var window = this, store = {};
                var console = { log: function() {}, error: function() {} };
                var localStorage = { setItem: function(k, v) { store[k] = v; }, getItem: function(k) { return k in store ? store[k] : null; } };
            """)
            // Script a defines later(), which runs only after b has been injected into the same
            // global scope.
            run(UserscriptEngine.generateInjectedCode(Userscript(id = "a", name = "A", code = "GM_setValue('n', 'A'); window.later = function() { GM_setValue('late', GM_getValue('n')); };")))
            run(UserscriptEngine.generateInjectedCode(Userscript(id = "b", name = "B", code = "GM_setValue('n', 'B');")))
            run("later()")
            // later() still wrote under a's prefix, so each script's GM calls stay tied to its own
            // id. The stored values carry quotes, so GM_setValue writes a serialized form, not the
            // raw string.
            assertEquals("\"A\" \"B\" \"A\"", run("[store.scripthub_a_n, store.scripthub_b_n, store.scripthub_a_late].join(' ')"))
        } finally {
            // Paired with enter in finally, so the Rhino context leaves the thread even when an
            // assertion fails.
            Context.exit()
        }
    }

    @Test
    fun injectionRunsOnlyAtTheScriptsOwnTimingAndOnlyWhenEnabled() {
        val view = RecordingWebView(RuntimeEnvironment.getApplication())
        fun injected(script: Userscript, timing: String): Boolean {
            view.evaluated.clear()
            UserscriptEngine.injectIntoWebView(view, script, timing)
            return view.evaluated.isNotEmpty()
        }
        val start = Userscript(name = "s", code = "1", runAt = "document-start")
        val body = Userscript(name = "b", code = "1", runAt = "document-body")
        // document-start scripts inject only at document-start. document-body scripts inject at
        // document-end and document-body but not at document-idle. Disabled scripts never inject.
        assertTrue(injected(start, "document-start"))
        assertFalse(injected(start, "document-end"))
        assertTrue(injected(body, "document-end"))
        assertFalse(injected(body, "document-idle"))
        assertTrue(injected(body, "document-body"))
        assertFalse(injected(start.copy(enabled = false), "document-start"))
    }
}
