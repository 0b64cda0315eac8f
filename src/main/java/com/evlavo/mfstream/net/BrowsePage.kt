package com.evlavo.mfstream.net

/** One page of a paginated listing, with the page count and total item count. */
data class BrowsePage(
    val items: List<Tile>,
    val page: Int,
    val pages: Int,
    val total: Int,
)
