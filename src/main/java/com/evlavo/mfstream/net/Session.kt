/*
 * Holds the login token, display name and view settings in volatile fields, so other threads see
 * new values. load restores token, name, tile size and the archive-list flag from the private
 * "k3_session" preferences. Each setter updates memory first, then writes with apply(), which
 * saves to disk asynchronously. avatarUrl and isManager are only held in memory and are never
 * written here.
 */
package com.evlavo.mfstream.net

import android.content.Context

/** Сессия: токен + имя, в SharedPreferences. */
object Session {
    private const val PREFS = "k3_session"
    private const val K_TOKEN = "token"
    private const val K_NAME = "name"
    private const val K_TILE = "tile_size"
    private const val K_LIST = "archive_list"
    @Volatile var token: String? = null
        private set
    @Volatile var name: String = ""
        private set
    @Volatile var avatarUrl: String = ""
    @Volatile var isManager: Boolean = false
    @Volatile var archiveList: Boolean = false

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored blank token becomes null, so isLoggedIn reports false after a reload.
        token = p.getString(K_TOKEN, null)?.ifBlank { null }
        name = p.getString(K_NAME, "") ?: ""
        tileSize = p.getString(K_TILE, "medium") ?: "medium"
        archiveList = p.getBoolean(K_LIST, false)
    }
    @Volatile var tileSize: String = "medium"
    fun setTileSize(ctx: Context, size: String) {
        tileSize = size
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_TILE, size).apply()
    }
    fun setArchiveList(ctx: Context, list: Boolean) {
        archiveList = list
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_LIST, list).apply()
    }
    fun save(ctx: Context, token: String, name: String) {
        this.token = token; this.name = name
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_TOKEN, token).putString(K_NAME, name).apply()
    }
    fun clear(ctx: Context) {
        token = null; name = ""
        // This wipes every key, so the next load resets tileSize to "medium" and archiveList to
        // false, while the in-memory values stay until then.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
    /** Вход выполнен, если токен не пустой. */
    fun isLoggedIn() = !token.isNullOrBlank()
}
