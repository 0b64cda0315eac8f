package com.evlavo.mfstream.net

// One titled row of tiles.
data class Rail(
    val key: String,
    val title: String,
    val items: List<Tile>,
)
