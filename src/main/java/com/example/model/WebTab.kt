/*
 * Immutable snapshot of one tab's title, URL, loading progress and back or forward availability,
 * so changes need copy().
 */
package com.example.model

data class WebTab(
    val id: String = "tab_${System.currentTimeMillis()}_${(100..999).random()}",
    val title: String = "New Tab",
    val url: String = "https://home.example",
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false
)
