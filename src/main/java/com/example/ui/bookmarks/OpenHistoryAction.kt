package com.example.ui.bookmarks

import com.example.model.HistoryItem

/** Opens the URL of a history entry. */
class OpenHistoryAction(
    private val onOpenUrl: (String) -> Unit,
    private val item: HistoryItem,
) : () -> Unit {

    /**
     * Always opens the URL of the item fixed at construction.
     */
    override fun invoke() {
        onOpenUrl(item.url)
    }
}
