package com.example

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Assert.fail

/** Polls until the condition holds, for work the app does on background threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Stands in for a page's WebView, recording every script evaluated in it. */
class RecordingWebView(context: Context) : WebView(context) {
    val evaluated = mutableListOf<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        evaluated += script
    }
}
