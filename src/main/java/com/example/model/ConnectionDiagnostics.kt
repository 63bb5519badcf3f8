package com.example.model

/**
 * Holds the result of a connection check; by default it reports not connected and still checking,
 * with latency -1 and HTTP code 0.
 */
data class ConnectionDiagnostics(
    val isConnected: Boolean = false,
    val statusText: String = "Checking connection...",
    val readLatencyMs: Long = -1,
    val writePermission: Boolean = false,
    val namespace: String = "scripthub_app",
    val httpCode: Int = 0,
    val errorDetails: String? = null
)
