/*
 * Keeps one lazily built cache, database provider and download manager per process, shared by
 * background downloads and by playback. Downloads are sent to StreamDownloadService with the
 * query-stripped URL as both the request id and the cache key, so the manager writes bytes under
 * the same keys the playback source reads. Tile metadata travels as JSON in the request data and
 * is rebuilt from the download index for listing. Manager callbacks notify observers on the main
 * thread and start a 700 ms polling ticker while downloads are in progress. Most public methods
 * take a Context first, so the application context is captured before cache() or db() read it.
 */
package com.evlavo.mfstream.offline

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Tile
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/**
 * Offline downloads backed by ExoPlayer's download system on top of a SimpleCache.
 *
 * Entries are keyed by query-free URI. The playback data source reads from the
 * cache first and falls through to the network for anything not yet downloaded.
 */
@OptIn(UnstableApi::class)
object Downloads {
    const val CHANNEL_ID = "downloads"
    const val FG_NOTIFICATION_ID = 7002
    const val JOB_ID = 7001
    private const val DIR = "offline-videos"

    /**
     * Set from the first Context passed in. cache() and db() read it, so they throw if called
     * before any method that runs ensureContext.
     */
    private lateinit var appContext: Context
    private var cache: Cache? = null
    private var databaseProvider: DatabaseProvider? = null
    private var manager: DownloadManager? = null

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Observers are always run on the main thread through a copy of this set, so a callback can
     * remove itself without disturbing the loop.
     */
    private val observers = mutableSetOf<() -> Unit>()
    /**
     * True while the ticker is scheduled. Clearing it stops the next run rather than cancelling
     * the posted callback.
     */
    private var ticking = false

    /**
     * A request that carries its own key keeps it. Otherwise the key is derived from the URI,
     * which matches the custom key that enqueue sets.
     */
    private val cacheKeyFactory = CacheKeyFactory { dataSpec ->
        dataSpec.key ?: cacheKey(dataSpec.uri)
    }

    fun cacheKey(uri: Uri): String = uri.buildUpon().clearQuery().build().toString()

    private fun cacheKey(url: String): String = cacheKey(Uri.parse(url))

    /** HLS playlists (.m3u8) and URLs without a path aren't downloadable. */
    fun isDownloadable(url: String): Boolean {
        if (url.isBlank()) return false
        val path = Uri.parse(url).path?.lowercase()?.ifEmpty { null } ?: return false
        return !path.endsWith(".m3u8")
    }

    /**
     * Only the first context is kept, and only its application context, so later calls never
     * replace it.
     */
    private fun ensureContext(ctx: Context) {
        if (!::appContext.isInitialized) appContext = ctx.applicationContext
    }

    @Synchronized
    private fun httpFactory(): DefaultHttpDataSource.Factory {
        // Cross-protocol redirects let an https URL redirect to http, or the reverse.
        val f = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        // The token is read when the factory is built. The manager builds one for each download it
        // starts, and each playback factory reads the current token.
        Session.token?.let { f.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $it")) }
        return f
    }

    @Synchronized
    private fun db(): DatabaseProvider {
        databaseProvider?.let { return it }
        return StandaloneDatabaseProvider(appContext).also { databaseProvider = it }
    }

    @Synchronized
    private fun cache(): Cache {
        cache?.let { return it }
        // Falls back to internal storage when external storage is unavailable. NoOpCacheEvictor
        // keeps downloaded files until they are removed explicitly.
        val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        return SimpleCache(File(base, DIR), NoOpCacheEvictor(), db()).also { cache = it }
    }

    @Synchronized
    fun manager(ctx: Context): DownloadManager {
        ensureContext(ctx)
        manager?.let { return it }
        // Built once. Downloads run on a two-thread pool, which matches maxParallelDownloads.
        return DownloadManager(
            appContext,
            db(),
            cache(),
            DataSource.Factory { httpFactory().createDataSource() },
            Executors.newFixedThreadPool(2),
        ).apply {
            maxParallelDownloads = 2
            // All three callbacks go through onChange, so observers hear about state changes,
            // removals and the queue going idle.
            addListener(object : DownloadManager.Listener {
                override fun onDownloadChanged(
                    manager: DownloadManager, download: Download, finalException: Exception?
                ) = onChange(manager)

                override fun onDownloadRemoved(manager: DownloadManager, download: Download) =
                    onChange(manager)

                override fun onIdle(manager: DownloadManager) = onChange(manager)
            })
            // Cached inside apply, before returning. Because the method is synchronized,
            // concurrent first calls share one manager on the single cache.
            manager = this
        }
    }

    /** Data source that serves cached bytes and falls back to the network without writing to the cache. */
    fun playbackDataSourceFactory(ctx: Context): DataSource.Factory {
        ensureContext(ctx)
        return CacheDataSource.Factory()
            .setCache(cache())
            .setUpstreamDataSourceFactory(httpFactory())
            .setCacheKeyFactory(cacheKeyFactory)
            .setCacheWriteDataSinkFactory(null) // read-only: only downloads write to the cache
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    // --- queue control ---

    fun enqueue(ctx: Context, tile: Tile) {
        ensureContext(ctx)
        // Tiles with HLS or pathless URLs are ignored without any signal to the caller.
        if (!isDownloadable(tile.hls)) return
        // The id and the custom cache key are the same stripped URL, so remove and snapshot find
        // the download from any query variant of the URL.
        val request = DownloadRequest.Builder(cacheKey(tile.hls), Uri.parse(tile.hls))
            .setCustomCacheKey(cacheKey(tile.hls))
            .setData(
                JSONObject().apply {
                    put("id", tile.id)
                    put("slug", tile.slug)
                    put("title", tile.title)
                    put("category", tile.category)
                    put("duration", tile.duration)
                    put("poster", tile.poster)
                    put("channel", tile.channel)
                    put("hls", tile.hls)
                }.toString().toByteArray()
            )
            .build()
        // The final false sends the request without asking the service to start in the foreground.
        DownloadService.sendAddDownload(ctx, StreamDownloadService::class.java, request, false)
    }

    fun remove(ctx: Context, url: String) {
        ensureContext(ctx)
        DownloadService.sendRemoveDownload(
            ctx, StreamDownloadService::class.java, cacheKey(url), false
        )
    }

    /**
     * Returns null for a blank URL, for an unknown download and for any exception from the index
     * lookup.
     */
    fun snapshot(ctx: Context, url: String): Download? {
        if (url.isBlank()) return null
        return try {
            manager(ctx).downloadIndex.getDownload(cacheKey(url))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * NaN and negative values, such as the unset percentage, become 0. Other values are truncated,
     * so 42.9 becomes 42.
     */
    fun percentInt(d: Download?): Int =
        if (d == null || d.percentDownloaded.isNaN()) 0
        else d.percentDownloaded.coerceAtLeast(0f).toInt()

    /**
     * Includes downloads in every state, not only completed ones. Entries whose data doesn't parse
     * are skipped.
     */
    fun downloadedTiles(ctx: Context): List<Tile> {
        val out = mutableListOf<Tile>()
        manager(ctx).downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) tileFromData(cursor.download)?.let(out::add)
        }
        return out
    }

    /**
     * Sums the bytes downloaded across every indexed entry, including partial and failed ones.
     */
    fun totalBytes(ctx: Context): Long {
        var total = 0L
        manager(ctx).downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) total += cursor.download.bytesDownloaded
        }
        return total
    }

    /**
     * Missing fields take org.json's opt defaults, and hls falls back to the request URI. The
     * three positional constants fill fields the request data doesn't store.
     */
    private fun tileFromData(d: Download): Tile? = try {
        val js = JSONObject(String(d.request.data))
        Tile(
            js.optString("slug"),
            js.optLong("id"),
            js.optString("title"),
            js.optString("category"),
            js.optDouble("duration", 0.0),
            js.optString("poster"),
            js.optString("hls", d.request.uri.toString()),
            0,
            false,
            0,
            js.optString("channel"),
        )
    } catch (_: Exception) {
        null
    }

    // --- UI refresh: poll while anything is active, notify on state changes ---

    fun addObserver(o: () -> Unit) {
        observers += o
    }

    fun removeObserver(o: () -> Unit) {
        observers -= o
    }

    /**
     * Each manager event refreshes observers once, then starts or stops polling depending on
     * whether any downloads remain.
     */
    private fun onChange(manager: DownloadManager) {
        notifyObservers()
        syncTicker(manager)
    }

    private fun notifyObservers() {
        // Posting to the main looper means observers run on the main thread whichever thread
        // raised the event.
        ui.post { observers.toList().forEach { it() } }
    }

    private val ticker = object : Runnable {
        override fun run() {
            // Checked first, so a run that was already queued when syncTicker cleared the flag
            // does nothing and doesn't reschedule itself.
            if (!ticking) return
            observers.toList().forEach { it() }
            ui.postDelayed(this, 700)
        }
    }

    private fun syncTicker(manager: DownloadManager) {
        val active = manager.currentDownloads.isNotEmpty()
        // Starting only when not already ticking prevents several 700 ms loops from stacking.
        if (active && !ticking) {
            ticking = true
            ui.post(ticker)
        }
        // Stopping only clears the flag, and the pending run exits at its next check.
        if (!active) ticking = false
    }
}
