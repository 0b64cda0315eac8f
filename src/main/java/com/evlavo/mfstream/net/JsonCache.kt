package com.evlavo.mfstream.net

import android.content.Context
import java.io.File

/**
 * JSON payloads cached as files on disk, one file per key. The key is
 * sanitized to a safe file name; all errors are swallowed.
 */
object JsonCache {
    @Volatile private var dir: File? = null

    /** Resolve the on-disk directory once. */
    fun attach(ctx: Context) {
        // Later calls keep the first directory, so calling attach repeatedly does nothing more.
        if (dir != null) return
        val d = File(ctx.applicationContext.filesDir, "api-cache")
        if (!d.exists()) d.mkdirs()
        dir = d
    }

    private fun fileFor(key: String): File? {
        // Before attach runs there is no directory, so put does nothing and get returns null.
        val d = dir ?: return null
        // Characters outside A-Za-z0-9._- become "_", capped at 180, so "home?p=2" is stored as
        // "home_p_2.json".
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(180)
        return File(d, "$safe.json")
    }

    /** Store [body] under [key]. */
    fun put(key: String, body: String) {
        val f = fileFor(key) ?: return
        // A failed write is dropped, and get then returns whatever file remained, if any.
        runCatching { f.writeText(body) }
    }

    /** Cached body for [key], or null on a cold cache or any error. */
    fun get(key: String): String? {
        val f = fileFor(key) ?: return null
        return runCatching { if (f.exists()) f.readText() else null }.getOrNull()
    }

    /** Drop every cached payload. */
    fun clear() {
        val d = dir ?: return
        // Only the files are deleted and the directory stays for later puts; listFiles gives null
        // if it can't be read.
        runCatching { d.listFiles()?.forEach { it.delete() } }
    }
}
