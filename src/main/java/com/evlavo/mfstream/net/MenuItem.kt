package com.evlavo.mfstream.net

// A menu entry; only entries flagged `main` count as main tabs.
data class MenuItem(
    val key: String,
    val label: String,
    val glyph: String,
    val href: String,
    val main: Boolean,
    val actionType: String,
    val view: String?,
)
