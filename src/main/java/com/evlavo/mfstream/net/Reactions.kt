package com.evlavo.mfstream.net

// Reaction counts on a title plus the current user's own reaction (`mine`).
data class Reactions(
    val like: Int,
    val love: Int,
    val mine: String,
)
