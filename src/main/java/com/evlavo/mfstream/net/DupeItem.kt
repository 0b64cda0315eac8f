package com.evlavo.mfstream.net

/**
 * A file name and size paired with the title and poster of its match.
 */
data class DupeItem(
    val name: String,
    val size: Long,
    /** Titel på det fundne match. */
    val matchTitle: String,
    /** Plakat for det fundne match. */
    val matchPoster: String,
)
