package com.example.ui.hub

import java.util.concurrent.ConcurrentHashMap

/**
 * Which scripts the hub has switched on or off for evaluation, by script id. A removed script is
 * unregistered before it leaves the repository.
 */
internal object ScriptEvaluator {
    private val enabledById = ConcurrentHashMap<String, Boolean>()

    fun toggleScriptEnabled(scriptId: String, enabled: Boolean) {
        enabledById[scriptId] = enabled
    }

    fun unregisterScript(scriptId: String) {
        enabledById.remove(scriptId)
    }
}
