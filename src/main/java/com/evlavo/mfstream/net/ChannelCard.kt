/*
 * Immutable value describing one channel card: its counts, images, latest item and subscription
 * state.
 */
package com.evlavo.mfstream.net

data class ChannelCard(
    val key: String,
    val name: String,
    val count: Int,
    val poster: String,
    val avatar: String,
    val latest: String,
    val subscribed: Boolean,
)
