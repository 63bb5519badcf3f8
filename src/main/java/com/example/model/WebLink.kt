/*
 * One bookmark-style link; its default id joins the construction time with a random number from
 * 100 to 999.
 */
package com.example.model

data class WebLink(
    val id: String = "link_${System.currentTimeMillis()}_${(100..999).random()}",
    val title: String,
    val url: String,
    val active: Boolean = true,
    val order: Int = 0
)
