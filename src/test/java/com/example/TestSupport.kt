package com.example

import org.junit.Assert.fail

/** Polls until the condition holds, for work the app does on background threads. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}
