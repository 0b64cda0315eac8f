/*
 * Bundles sort options, action and origin strings, years, and channel options, which default to an
 * empty list.
 */
package com.evlavo.mfstream.net

data class Facets(
    val sorts: List<SortOption>,
    val actions: List<String>,
    val origins: List<String>,
    val years: List<Int>,
    val channels: List<ChannelOption> = emptyList(),
)
