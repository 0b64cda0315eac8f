/*
 * Immutable record of five brand strings, compared by value as a data class.
 */
package com.evlavo.mfstream.net

data class Brand(
    val name: String,
    val domain: String,
    val accent: String,
    val logo: String,
    val icon: String,
)
