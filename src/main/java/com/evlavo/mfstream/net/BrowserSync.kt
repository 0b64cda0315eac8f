/*
 * Stores the browser's sync token and name, a device id, bookmarks, history, open tabs and
 * deletion tombstones in one private SharedPreferences file, and exchanges JSON with the sync
 * server over blocking POSTs. Each list is read and written whole: a caller loads the JSONArray,
 * changes it and saves it back, and a missing or unparsable value reads as an empty array. Both
 * network calls go through post, which returns the HTTP status and the parsed body. login and sync
 * turn failures into SyncException, using the server's error text when it is present.
 */
package com.evlavo.mfstream.net

import android.content.Context
import android.content.SharedPreferences

import com.evlavo.mfstream.BuildConfig

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Browser bookmarks/history/tabs kept in the shared-preferences file "browser" and
 *  synced with the server through /api/v1/browser/sync.
 *
 *  Entries are handled as plain org.json.JSONArray objects here.
 */
object BrowserSync {

    private const val PREFS = "browser"
    private const val K_TOKEN = "sync_token"
    private const val K_NAME = "sync_name"
    private const val K_DEVICE = "sync_device_id"
    private const val K_LAST = "sync_last_ms"
    private const val K_BOOKMARKS = "bookmarks"
    private const val K_HISTORY = "history"
    private const val K_TABS = "tabs"
    private const val K_TABS_ACTIVE = "tabs_active"
    private const val K_TABS_UPDATED = "tabs_updated"
    private const val K_TOMBSTONES = "tombstones"

    private const val BASE = "https://browser-sync.example"

    /** Number of browser history entries to keep. */
    const val HISTORY_KEEP = 500

    private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── Auth / identity ───────────────────────────────────────────────────────
    fun token(ctx: Context): String? = p(ctx).getString(K_TOKEN, null)?.ifBlank { null }
    /**
     * Returns an empty string, never null, when no name has been saved.
     */
    fun name(ctx: Context): String = p(ctx).getString(K_NAME, "") ?: ""

    /**
     * Token and name are written in one edit, so they are stored together. apply writes to disk in
     * the background, but later reads in this process already see the new values.
     */
    fun saveToken(ctx: Context, token: String, name: String) =
        p(ctx).edit().putString(K_TOKEN, token).putString(K_NAME, name).apply()

    /**
     * Also removes the last-sync time, so lastMs returns 0 after sign-out.
     */
    fun clearToken(ctx: Context) =
        p(ctx).edit().remove(K_TOKEN).remove(K_NAME).remove(K_LAST).apply()

    /** "android-<8hex>" — generated once and stored for this app install. */
    fun deviceId(ctx: Context): String {
        val prefs = p(ctx)
        // A stored blank id counts as missing and is replaced.
        prefs.getString(K_DEVICE, null)?.let { if (it.isNotBlank()) return it }
        // The first eight characters of a random UUID string are its first hex group, for example
        // android-3f2a9c1d.
        val fresh = "android-" + UUID.randomUUID().toString().take(8)
        prefs.edit().putString(K_DEVICE, fresh).apply()
        return fresh
    }

    val app: String get() = BuildConfig.SYNC_APP

    // ── Local store ───────────────────────────────────────────────────────────
    fun array(ctx: Context, key: String): JSONArray =
        try { JSONArray(p(ctx).getString(key, "[]")) } catch (_: Throwable) { JSONArray() }

    /**
     * Replaces the whole list stored under key; nothing is merged with the previous value.
     */
    fun putArray(ctx: Context, key: String, arr: JSONArray) =
        p(ctx).edit().putString(key, arr.toString()).apply()

    fun bookmarks(ctx: Context) = array(ctx, K_BOOKMARKS)
    fun saveBookmarks(ctx: Context, arr: JSONArray) = putArray(ctx, K_BOOKMARKS, arr)

    fun tombstones(ctx: Context) = array(ctx, K_TOMBSTONES)
    fun saveTombstones(ctx: Context, arr: JSONArray) = putArray(ctx, K_TOMBSTONES, arr)

    fun history(ctx: Context) = array(ctx, K_HISTORY)
    fun saveHistory(ctx: Context, arr: JSONArray) = putArray(ctx, K_HISTORY, arr)

    fun tabs(ctx: Context): JSONArray = array(ctx, K_TABS)
    fun tabsActive(ctx: Context): Int = p(ctx).getInt(K_TABS_ACTIVE, 0)
    fun tabsUpdated(ctx: Context): Long = p(ctx).getLong(K_TABS_UPDATED, 0L)

    fun lastMs(ctx: Context): Long = p(ctx).getLong(K_LAST, 0L)
    fun saveLastMs(ctx: Context, ms: Long) = p(ctx).edit().putLong(K_LAST, ms).apply()

    /**
     * When stamp is true the update time is the current clock. Otherwise the given updated value
     * is stored, and it is 0 when omitted.
     */
    fun saveTabs(ctx: Context, arr: JSONArray, active: Int, stamp: Boolean, updated: Long = 0L) {
        p(ctx).edit()
            .putString(K_TABS, arr.toString())
            .putInt(K_TABS_ACTIVE, active)
            .putLong(K_TABS_UPDATED, if (stamp) System.currentTimeMillis() else updated)
            .apply()
    }

    // ── Network ───────────────────────────────────────────────────────────────
    class SyncException(message: String) : Exception(message)

    /** POST /api/browser/login. Returns (token, name) or throws SyncException. */
    fun login(username: String, password: String): Pair<String, String> {
        val body = JSONObject().put("username", username).put("password", password)
        val (_, resp) = post("/api/browser/login", body, token = null)
        /**
         * A null response means the body was missing or was not JSON, whatever the HTTP status
         * was.
         */
        val r = resp ?: throw SyncException("No answer from the sync server.")
        if (!r.optBoolean("ok")) {
            throw SyncException(r.optString("error").ifBlank { "Sign-in failed." })
        }
        /**
         * optString returns an empty string for a missing field, so an ok reply without a token
         * yields an empty token.
         */
        return r.optString("token") to r.optString("name")
    }

    /** POST /api/v1/browser/sync — throws SyncException on 401 or failure, returns the response body. */
    fun sync(payload: JSONObject, token: String): JSONObject {
        val (code, resp) = post("/api/v1/browser/sync", payload, token)
        // A 401 is checked before the body and always carries the fixed message expired, so it can
        // be told apart from other failures.
        if (code == 401) throw SyncException("expired")
        // Success is decided by the body's ok flag, not by the status code.
        if (resp == null || !resp.optBoolean("ok")) {
            throw SyncException(resp?.optString("error")?.takeIf { it.isNotBlank() } ?: "Sync failed.")
        }
        return resp
    }

    /** HttpURLConnection POST returning (httpCode, parsedJsonOrNull). Both 2xx and
     *  error bodies are read so callers can surface the server's `error` message. */
    private fun post(path: String, body: JSONObject, token: String?): Pair<Int, JSONObject?> {
        // This is blocking I/O, so call it off the main thread. Connection and stream errors
        // surface as IOException, not SyncException.
        val conn = (URL("$BASE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds: 15 s to connect and 20 s to read.
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            // Replies outside 2xx are read from the error stream, which can be null. In that case
            // the text is empty and the parse below yields null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            val json = try { JSONObject(text) } catch (_: Throwable) { null }
            return code to json
        } finally {
            // Runs on both success and exception, so the connection is always released.
            conn.disconnect()
        }
    }
}
