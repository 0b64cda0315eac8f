/*
 * Immutable value holding one channel's identity, link, avatar, actions, counts and last-check
 * text.
 */
package com.evlavo.mfstream.net

data class Channel(
    val id: Long,
    val name: String,
    val url: String,
    val avatar: String,
    val actions: List<String>,
    val newCount: Int,
    val total: Int,
    val lastCheck: String,
)
