/*
 * Immutable key, label and count for one selectable channel option.
 */
package com.evlavo.mfstream.net

data class ChannelOption(
    val key: String,
    val label: String,
    val count: Int,
)
