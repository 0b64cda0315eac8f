/*
 * Records network failures as one-line JSON entries in a capped file under the app's files
 * directory, and uploads them in batches from a background thread. note() classifies a Throwable,
 * tagging it with the request path that mark() stored for the current thread, and append() adds
 * the line under the shared lock. flush() runs only after init() has supplied a context, then only
 * when online, at most once per minute and while no other upload is running. The volatile trimmed
 * counter lets a successful upload drop only the lines it sent that append() has not already
 * evicted.
 */
package com.evlavo.mfstream.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.evlavo.mfstream.BuildConfig
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log over forbindelsesfejl. Linjerne gemmes i en fil i appens
 * filesDir og sendes i batches til diagnose-endpointet, når enheden
 * er online.
 */
object ConnLog {
    private const val APP_SLUG = "demoapp"
    private const val PLATFORM = "tv"
    private const val FILE_NAME = "mf-conn.log"
    private const val PREFS = "mf_conn"
    private const val K_CLIENT = "client_id"

    private const val MAX_LINES = 100
    private const val MAX_BATCH = 50
    private const val MIN_GAP_MS = 60_000L

    /**
     * Stays null until init(), so file(), flush() and append() do nothing before it, and note()
     * never reports "offline".
     */
    @Volatile
    private var app: Context? = null
    @Volatile
    private var flushing: Boolean = false
    @Volatile
    private var lastFlush: Long = 0
    /** Lines trimmed from the front since the current upload read its batch. */
    @Volatile
    private var trimmed: Int = 0

    /**
     * Each thread keeps its own path, and the path stays set until the next mark() on that thread,
     * so a later failure on that thread can carry an older path.
     */
    private val currentPath = ThreadLocal<String?>()

    /** Første upload-forsøg med det samme. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        // lastFlush starts at 0, so this first call passes the gap check and uploads right away if
        // online.
        flush()
    }

    /** Husker stien for den aktuelle tråds request. */
    fun mark(path: String) {
        currentPath.set(path)
    }

    /** Klassificerer fejlen (offline, exception-type eller HTTP 5xx) og
     *  logger den; andre fejl ignoreres. */
    fun note(t: Throwable) {
        val ctx = app
        val offline = ctx != null && !isOnline(ctx)
        val status = statusIn(t.message)
        val kind = when {
            offline -> "offline"
            t is UnknownHostException -> "dns"
            t is SocketTimeoutException -> "timeout"
            t is SSLException -> "tls"
            // UnknownHostException, SocketTimeoutException and SSLException are IOException
            // subclasses, so they are matched first. Every other IOException becomes "connect",
            // which means the 5xx branch only sees exceptions that are not IOExceptions.
            t is ConnectException || t is NoRouteToHostException || t is IOException -> "connect"
            status in 500..599 -> "http"
            else -> return
        }
        note(
            kind = kind,
            op = opFrom(t),
            path = currentPath.get().orEmpty(),
            status = status,
            error = t.message ?: t.javaClass.simpleName,
        )
    }

    fun note(kind: String, op: String, path: String, status: Int, error: String) {
        // Logging-fejl sluges.
        try {
            // "at" is in whole epoch seconds, and the error text is cut to 240 characters.
            val line = JSONObject()
                .put("at", System.currentTimeMillis() / 1000)
                .put("kind", kind)
                .put("op", op)
                .put("url", path)
                .put("status", status)
                .put("error", error.take(240))
                .toString()
            append(line)
        } catch (_: Throwable) {
        }
    }

    /** Sender gemte linjer (højst [MAX_BATCH]) i en baggrundstråd — kun
     *  online, højst én gang pr. [MIN_GAP_MS] og ikke mens en upload kører. */
    fun flush() {
        val ctx = app ?: return
        if (flushing) return
        val now = System.currentTimeMillis()
        // lastFlush is only set when a batch is sent, so calls that find an empty file don't start
        // the 60-second wait.
        if (now - lastFlush < MIN_GAP_MS) return
        if (!isOnline(ctx)) return
        // Reset before read() so that trimmed counts only evictions that happen after this batch
        // was taken.
        trimmed = 0
        val lines = read()
        if (lines.isEmpty()) return
        flushing = true
        lastFlush = now
        thread(isDaemon = true) {
            try {
                // Lines beyond the first 50 remain in the file for later flushes.
                val batch = lines.take(MAX_BATCH)
                val reports = JSONArray()
                for (line in batch) {
                    try {
                        // An unparsable line is left out of the report but still counts in
                        // batch.size, so it is removed on success like the rest.
                        reports.put(JSONObject(line))
                    } catch (_: Throwable) {
                    }
                }
                val body = JSONObject()
                    .put("app", APP_SLUG)
                    .put("platform", PLATFORM)
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("client_id", clientId(ctx))
                    .put("device", Build.MODEL ?: "")
                    .put("os", "Android " + (Build.VERSION.RELEASE ?: ""))
                    .put("online", true)
                    .put("reports", reports)
                    .toString()
                val conn = (URL("https://diag.example/api/diag/connection")
                    .openConnection() as HttpURLConnection)
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    if (conn.responseCode in 200..299) {
                        // Only a 2xx reply removes lines. Otherwise they stay in the file for the
                        // next flush. Sent lines that append already trimmed are not dropped again.
                        drop((batch.size - trimmed).coerceAtLeast(0))
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (_: Throwable) {
            }
            // Every failure is swallowed above, so this line is always reached and the next
            // flush() can run.
            flushing = false
        }
    }

    private fun file(): File? = app?.let { File(it.filesDir, FILE_NAME) }

    private fun append(line: String) {
        val f = file() ?: return
        synchronized(lock) {
            try {
                val lines = if (f.exists()) f.readLines().toMutableList() else mutableListOf()
                lines.add(line)
                // Lines are evicted oldest first, and each eviction bumps trimmed so a running
                // upload doesn't drop the same line twice.
                while (lines.size > MAX_LINES) { lines.removeAt(0); trimmed++ }
                f.writeText(lines.joinToString("\n"))
            } catch (_: Throwable) {
            }
        }
    }

    private fun read(): List<String> {
        val f = file() ?: return emptyList()
        return synchronized(lock) {
            try {
                // Blank lines are filtered out here and in drop() alike, so the indices drop()
                // skips match the list that flush() batched.
                if (f.exists()) f.readLines().filter { it.isNotBlank() } else emptyList()
            } catch (_: Throwable) {
                emptyList()
            }
        }
    }

    private fun drop(n: Int) {
        val f = file() ?: return
        synchronized(lock) {
            try {
                // The file is deleted once nothing remains, so the next read() returns empty at
                // once.
                val lines = f.readLines().filter { it.isNotBlank() }.drop(n)
                if (lines.isEmpty()) {
                    f.delete()
                } else {
                    f.writeText(lines.joinToString("\n"))
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Et stabilt, anonymt installations-id, gemt i prefs: "a" + 16
     *  hex-tegn fra et tilfældigt UUID. */
    private fun clientId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(K_CLIENT, null)
        // A blank stored value is treated as missing, and a new id replaces it.
        if (!saved.isNullOrBlank()) return saved
        val fresh = "a" + UUID.randomUUID().toString().replace("-", "").take(16)
        prefs.edit().putString(K_CLIENT, fresh).apply()
        return fresh
    }

    /** "… (502)" → 502; 0 hvis ingen status findes i teksten. */
    private fun statusIn(message: String?): Int {
        if (message == null) return 0
        // The first match wins, so "(404) then (502)" gives 404. Only exactly three digits in
        // parentheses count.
        return Regex("\\((\\d{3})\\)").find(message)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /** Klasse.metode fra den første com.evlavo.-frame i stakken, uden for
     *  selve logningen og Threads-hjælperen. */
    private fun opFrom(t: Throwable): String {
        for (e in t.stackTrace) {
            val cls = e.className
            if (!cls.startsWith("com.evlavo.")) continue
            if (cls.contains("ConnLog") || cls.contains("Threads")) continue
            // "com.evlavo.x.Api$load$1" with method invoke gives "Api.invoke".
            return cls.substringAfterLast('.').substringBefore('$') + "." + e.methodName
        }
        return "bg"
    }

    /** Nuværende netværkstilstand. Mangler ConnectivityManager, vælges
     *  "online". */
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // With no active network, or no capabilities reported, the device counts as offline.
        val net = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: false
    }

    /**
     * A single lock serialises append(), read() and drop(), so their read-modify-write cycles on
     * the file never interleave.
     */
    private val lock = Any()
}
