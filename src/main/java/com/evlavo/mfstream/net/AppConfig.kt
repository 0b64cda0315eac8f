/*
 * Immutable app configuration holding brand, front-page mode, user name, and a manager flag that
 * defaults to false.
 */
package com.evlavo.mfstream.net

data class AppConfig(
    val brand: Brand,
    val frontpageMode: String,
    val userName: String,
    val isManager: Boolean = false,
    val avatarUrl: String = "",
)
