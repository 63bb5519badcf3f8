package com.example.model

/**
 * Holds one log entry; level defaults to "info" and tag to "SYSTEM", and the id joins the current
 * millisecond with a random 100–999 suffix.
 */
data class ExecutionLog(
    val id: String = "log_${System.currentTimeMillis()}_${(100..999).random()}",
    val timestamp: Long = System.currentTimeMillis(),
    val level: String = "info",
    val tag: String = "SYSTEM",
    val message: String
)
