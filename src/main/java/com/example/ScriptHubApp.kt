/*
 * Sets process environment variables at startup that push Mesa's OpenGL loader to its software
 * rasterizer and silence its logging, then pre-creates WebView code-cache subdirectories under the
 * app cache directory. The environment setup runs twice, from the initializer and again in
 * onCreate, and failures in every step are swallowed.
 */
package com.example

import android.app.Application
import java.io.File

class ScriptHubApp : Application() {
    /**
     * Runs during construction, before the base context is attached, so only context-free work
     * fits here.
     */
    init {
        configureEnvironment()
    }

    private fun configureEnvironment() {
        try {
            // The third argument overwrites any existing value, so repeating these calls is
            // harmless.
            android.system.Os.setenv("MESA_LOADER_DRIVER_OVERRIDE", "swrast", true)
            android.system.Os.setenv("LIBGL_ALWAYS_SOFTWARE", "1", true)
            android.system.Os.setenv("MESA_DEBUG", "0", true)
            android.system.Os.setenv("MESA_LOG_FILE", "/dev/null", true)
            // Override mesa logic loader driver as system property
            System.setProperty("mesa.loader.driver", "swrast")
        } catch (e: Exception) {
            // Ignored
        }
    }

    override fun onCreate() {
        super.onCreate()
        configureEnvironment()
        ensureWebViewCacheStructure()
    }


    private fun ensureWebViewCacheStructure() {
        try {
            // Pre-create the WebView Code Cache directories
            val codeCacheDir = File(cacheDir, "WebView/Default/HTTP Cache/Code Cache")
            // mkdirs also creates the missing parent directories and returns false, without
            // throwing, when the directory already exists.
            File(codeCacheDir, "js").mkdirs()
            File(codeCacheDir, "wasm").mkdirs()
        } catch (e: Exception) {
            // Silent fallback
        }
    }
}
