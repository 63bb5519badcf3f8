/*
 * Stores one saved page; its default id combines the creation millisecond with a random
 * three-digit number.
 */
package com.example.model

data class Bookmark(
    val id: String = "bm_${System.currentTimeMillis()}_${(100..999).random()}",
    val title: String,
    val url: String,
    val createdAt: Long = System.currentTimeMillis()
)
