/*
 * Holds one media item's fields in a single data class, with defaults so callers need only pass
 * the first ten constructor arguments.
 */
package com.evlavo.mfstream.net

/**
 * Six properties are var, and equals and hashCode use every constructor property, so changing
 * rating or a flag alters the hash of an instance already used as a HashSet element or HashMap
 * key.
 */
data class Tile(
    val slug: String,
    val id: Long,
    val title: String,
    val category: String,
    val duration: Double,
    val poster: String,
    val hls: String,
    var rating: Int,
    var featured: Boolean,
    val watchPercent: Int,
    val channel: String = "",
    val channelKey: String = "",
    val releasedAt: String = "",
    val resumeSec: Int = 0,
    var loved: Boolean = false,
    var favorite: Boolean = false,
    var hot: Boolean = false,
    var devil: Boolean = false,
    val filmRoll: Boolean = false,
    val kind: String = "video",
    val accessLevel: String = "private",
    val width: Int = 0,
    val height: Int = 0,
    val res: String = "",
    val sizeLabel: String = "",
    val durationLabel: String = "",
    val watched: Boolean = false,
    val addedAt: String = "",
    val origin: String = "",
    val originFlag: String = "",
    val actions: List<String> = emptyList(),
    val actors: List<String> = emptyList(),
    val uploader: String = "",
)
