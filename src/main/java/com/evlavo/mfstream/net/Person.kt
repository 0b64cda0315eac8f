package com.evlavo.mfstream.net

// One person entry with its video/image counts and flags.
data class Person(
    val slug: String,
    val name: String,
    val origin: String,
    val photo: String,
    val videoCount: Int,
    val imageCount: Int,
    val superstar: Boolean,
    val isFav: Boolean,
    val hasLoved: Boolean,
    val hasFeatured: Boolean,
)
