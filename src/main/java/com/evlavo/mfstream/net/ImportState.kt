/*
 * Holds a directory path, its files, a duplicate count, a batch string and counts keyed by string.
 */
package com.evlavo.mfstream.net

data class ImportState(
    val dir: String,
    val files: List<ImportFile>,
    val dupes: Int,
    val batch: String,
    val counts: Map<String, Int>,
)
