/*
 * Immutable key record identified by hash; defaults give an active key expiring 30 days
 * (2,592,000,000 ms) after construction.
 */
package com.example.model

data class UserKey(
    val keyHash: String,
    val rawKeyDisplay: String = "",
    val label: String,
    val active: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + (30L * 24L * 60L * 60L * 1000L) // exactly 30 days expiry
)
