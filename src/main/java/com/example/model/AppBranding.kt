/*
 * Holds the app's title, announcement, accent color, URLs and mode flags as one immutable value.
 */
package com.example.model

/**
 * Every field has a default, so AppBranding() alone gives a complete configuration.
 */
data class AppBranding(
    val appTitle: String = "Universal Script Hub",
    val announcement: String = "",
    val accentColorHex: String = "#00FF66",
    val defaultUrl: String = "https://app.example",
    val requireUserLogin: Boolean = false,
    val maintenanceMode: Boolean = false,
    val searchEngineUrl: String = "https://www.google.com/search?q="
)
