package com.example

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Polls until the condition holds, for work the app does on background threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Waits for screen coroutines that resume on the main thread (a rule made with Dispatchers.Main). */
fun ComposeTestRule.waitForMainThread(condition: () -> Boolean) = waitUntil(5000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Stands in for a page's WebView, recording every script evaluated in it. */
class RecordingWebView(context: Context) : WebView(context) {
    val evaluated = mutableListOf<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        evaluated += script
    }
}
