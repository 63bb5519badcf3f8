/*
 * Describes one userscript: metadata, URL match, include and exclude rules, run timing, granted
 * API names and source code; by default it is enabled and matches every site.
 */
package com.example.model

/**
 * Default id joins the construction time in milliseconds with a random number from 1000 to 9999,
 * so ids are not guaranteed unique.
 */
data class Userscript(
    val id: String = "script_${System.currentTimeMillis()}_${(1000..9999).random()}",
    val name: String,
    val namespace: String = "",
    val version: String = "1.0.0",
    val description: String = "",
    val author: String = "Unknown",
    val matches: List<String> = listOf("*://*/*"), // Defaults to match all websites
    val includes: List<String> = emptyList(),
    val excludes: List<String> = emptyList(),
    val runAt: String = "document-end",
    val grants: List<String> = listOf("GM_addStyle", "GM_setValue", "GM_getValue", "GM_notification"),
    val code: String,
    val enabled: Boolean = true,
    val category: String = "Utilities",
    val sourceUrl: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
