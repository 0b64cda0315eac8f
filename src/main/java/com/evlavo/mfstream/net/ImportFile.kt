/*
 * Describes one file by name; size defaults to zero, and kind and message default to empty
 * strings.
 */
package com.evlavo.mfstream.net

data class ImportFile(
    val name: String,
    val size: Long = 0,
    val kind: String = "",
    val message: String = "",
)
