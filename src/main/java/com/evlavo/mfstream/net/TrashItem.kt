package com.evlavo.mfstream.net

/** One item in the trash. */
data class TrashItem(
    val id: Long,
    val title: String,
    val action: String,
    val duration: Double,
    val poster: String,
    val deletedAt: String,
)
