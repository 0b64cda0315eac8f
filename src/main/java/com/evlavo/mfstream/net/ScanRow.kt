/*
 * One scanned entry: numeric id, title, file path and Long size.
 */
package com.evlavo.mfstream.net

data class ScanRow(val id: Long, val title: String, val path: String, val size: Long)
