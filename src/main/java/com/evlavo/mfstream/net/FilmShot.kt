/*
 * Pairs an integer shot number with a URL string.
 */
package com.evlavo.mfstream.net

data class FilmShot(
    val shot: Int,
    val url: String,
)
