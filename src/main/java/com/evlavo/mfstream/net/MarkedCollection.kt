/*
 * Pairs a list of Person entries with a list of video tiles.
 */
package com.evlavo.mfstream.net

data class MarkedCollection(
    val people: List<Person>,
    val videos: List<Tile>,
)
