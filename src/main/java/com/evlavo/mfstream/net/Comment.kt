package com.evlavo.mfstream.net

/** En kommentar. */
data class Comment(val id: Long, val author: String, val body: String, val createdAt: String)
