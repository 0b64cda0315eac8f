/*
 * Progress snapshot: running flag, done of total, current item, error text.
 */
package com.evlavo.mfstream.net

data class ThumbProgress(val running: Boolean, val done: Int, val total: Int, val current: String, val err: String)
