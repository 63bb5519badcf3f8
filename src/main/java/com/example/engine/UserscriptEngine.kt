package com.example.engine

import android.webkit.WebView
import com.example.model.Userscript
import org.json.JSONObject

object UserscriptEngine {

    /**
     * Generates polyfilled and injectable JavaScript for the target userscript.
     * Polyfills common Greasemonkey/Tampermonkey APIs for use in Android WebView.
     */
    fun generateInjectedCode(script: Userscript): String {
        // Safe quoting
        val safeName = JSONObject.quote(script.name)
        // The per-script prefix keeps localStorage keys apart. For id 7 and key "x", the stored
        // key is "scripthub_7_x". JSONObject.quote turns the name into a double-quoted JS string
        // literal.
        val storagePrefix = "scripthub_${script.id}_"

        // The storage functions, unsafeWindow, GM_info and GM are assigned for each script, so they
        // carry its own prefix and info; every other GM_ function is defined only if it is absent,
        // so a definition from the page or an earlier injection is kept. Values are stored
        // JSON-encoded. GM_getValue returns defVal when the key is missing or parsing fails.
        // GM_listValues strips the prefix from returned keys.
        val polyfills = """
            (function() {
                if (!window.GM_addStyle) {
                    window.GM_addStyle = function(css) {
                        try {
                            var head = document.head || document.getElementsByTagName('head')[0] || document.documentElement;
                            var style = document.createElement('style');
                            style.type = 'text/css';
                            style.textContent = css;
                            head.appendChild(style);
                            return style;
                        } catch(e) { console.error('[GM_addStyle Error]', e); }
                    };
                }
                window.GM_setValue = function(key, val) {
                    try { localStorage.setItem('$storagePrefix' + key, JSON.stringify(val)); } catch(e) {}
                };
                window.GM_getValue = function(key, defVal) {
                    try {
                        var v = localStorage.getItem('$storagePrefix' + key);
                        return v !== null ? JSON.parse(v) : defVal;
                    } catch(e) { return defVal; }
                };
                window.GM_deleteValue = function(key) {
                    try { localStorage.removeItem('$storagePrefix' + key); } catch(e) {}
                };
                window.GM_listValues = function() {
                    var keys = [];
                    for (var i = 0; i < localStorage.length; i++) {
                        var k = localStorage.key(i);
                        if (k && k.indexOf('$storagePrefix') === 0) {
                            keys.push(k.substring('$storagePrefix'.length));
                        }
                    }
                    return keys;
                };
                if (!window.GM_notification) {
                    window.GM_notification = function(details, title) {
                        var msg = typeof details === 'object' ? (details.text || details.title || '') : details;
                        console.log('[ScriptHub Notification] ' + (title ? title + ': ' : '') + msg);
                    };
                }
                if (!window.GM_setClipboard) {
                    window.GM_setClipboard = function(data) {
                        if (navigator.clipboard) { navigator.clipboard.writeText(data); }
                    };
                }
                if (!window.GM_xmlhttpRequest) {
                    window.GM_xmlhttpRequest = function(details) {
                        try {
                            var method = details.method || 'GET';
                            var url = details.url;
                            var headers = details.headers || {};
                            var data = details.data || null;
                            var xhr = new XMLHttpRequest();
                            xhr.open(method, url, true);
                            for (var k in headers) {
                                if (headers.hasOwnProperty(k)) {
                                    xhr.setRequestHeader(k, headers[k]);
                                }
                            }
                            xhr.onload = function() {
                                if (details.onload) details.onload({
                                    status: xhr.status,
                                    statusText: xhr.statusText,
                                    responseText: xhr.responseText,
                                    response: xhr.response
                                });
                            };
                            xhr.onerror = function() {
                                if (details.onerror) details.onerror({
                                    status: xhr.status,
                                    statusText: xhr.statusText
                                });
                            };
                            xhr.send(data);
                        } catch(e) {
                            if (details.onerror) details.onerror(e);
                        }
                    };
                }
                if (!window.GM_log) {
                    window.GM_log = function() { console.log.apply(console, arguments); };
                }
                window.unsafeWindow = window;
                window.GM_info = {
                    script: {
                        name: $safeName,
                        version: ${JSONObject.quote(script.version)},
                        author: ${JSONObject.quote(script.author)}
                    },
                    scriptHandler: "ScriptHub Native Engine"
                };
                window.GM = {
                    addStyle: window.GM_addStyle,
                    setValue: window.GM_setValue,
                    getValue: window.GM_getValue,
                    deleteValue: window.GM_deleteValue,
                    listValues: window.GM_listValues,
                    notification: window.GM_notification,
                    setClipboard: window.GM_setClipboard,
                    xmlHttpRequest: window.GM_xmlhttpRequest,
                    info: window.GM_info
                };
            })();
        """.trimIndent()

        // The polyfills come first so the GM_ names exist before the script body runs. The body is
        // wrapped in a function with try/catch, so its var declarations stay local and a
        // synchronous error is logged with the script name instead of aborting. Errors thrown
        // later in callbacks are not caught here. The function takes this script's storage
        // functions, GM_info and GM as parameters, so its callbacks keep them after a later
        // script's injection reassigns the window's.
        return """
            $polyfills
            (function(GM_setValue, GM_getValue, GM_deleteValue, GM_listValues, GM_info, GM) {
                try {
                    console.log('[ScriptHub] Injected: ' + ${safeName});
                    ${script.code}
                } catch(e) {
                    console.error('[ScriptHub Error in ' + ${safeName} + ']: ' + e.message);
                }
            })(window.GM_setValue, window.GM_getValue, window.GM_deleteValue, window.GM_listValues, window.GM_info, window.GM);
        """.trimIndent()
    }

    /**
     * Checks the injection timing and runs the injected code if it matches
     * and the script is enabled.
     */
    fun injectIntoWebView(webView: WebView, script: Userscript, timing: String) {
        // Run only if the requested timing matches the script's run-at value
        val timingMatches = when(timing) {
            "document-start" -> script.runAt == "document-start"
            "document-end" -> script.runAt == "document-end" || script.runAt == "document-body"
            "document-idle" -> script.runAt == "document-idle"
            else -> true
        }
        // "document-body" scripts run at document-end. Any other timing value matches every
        // script. Disabled scripts are never injected.
        if (timingMatches && script.enabled) {
            try {
                val injectedCode = generateInjectedCode(script)
                // WebView.evaluateJavascript must be called on the UI thread. With a null
                // callback, the result is discarded.
                webView.evaluateJavascript(injectedCode, null)
            } catch(e: Exception) {
                // Generation or evaluation failures are only printed, never propagated.
                e.printStackTrace()
            }
        }
    }
}
