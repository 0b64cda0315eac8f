/*
 * Holds an optional hero tile, a tagline string and an ordered list of rails.
 */
package com.evlavo.mfstream.net

data class Home(
    val hero: Tile?,
    val tagline: String,
    val rails: List<Rail>,
)
