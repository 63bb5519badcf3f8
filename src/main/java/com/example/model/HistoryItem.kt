package com.example.model

/**
 * Stores one visited page; its default id is "hist_", the current millisecond and a random 100–999
 * suffix.
 */
data class HistoryItem(
    val id: String = "hist_${System.currentTimeMillis()}_${(100..999).random()}",
    val title: String,
    val url: String,
    val timestamp: Long = System.currentTimeMillis()
)
