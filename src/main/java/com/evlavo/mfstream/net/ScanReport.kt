/*
 * Scan result: an okCount plus missing, orphans and softdel ScanRow lists.
 */
package com.evlavo.mfstream.net

data class ScanReport(
    val okCount: Int,
    val missing: List<ScanRow>,
    val orphans: List<ScanRow>,
    val softdel: List<ScanRow>
)
