/*
 * Holds a running flag, counts keyed by string and the list of files.
 */
package com.evlavo.mfstream.net

data class ImportStatus(
    val running: Boolean,
    val counts: Map<String, Int>,
    val files: List<ImportFile>,
)
