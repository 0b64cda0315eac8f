package com.evlavo.mfstream.net

/** One sort order the archive offers: the key sent to browse and its label. */
data class SortOption(
    val key: String,
    val label: String,
)
