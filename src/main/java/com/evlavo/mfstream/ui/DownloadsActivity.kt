/*
 * Shows every downloaded item as a poster grid and starts playback when one is tapped. onCreate
 * wires the views and a HomeGridAdapter over the shared items list. onStart registers the
 * downloads observer and reloads, and onStop unregisters it, so updates arrive only while the
 * screen is visible. Each reload reads the tiles and total bytes in the background, refills items
 * and toggles the empty text and the count-and-size subtitle.
 */
package com.evlavo.mfstream.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.PlaybackQueue
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.offline.Downloads

/**
 * OFFLINE / DOWNLOADS — everything saved to device storage, shown in a grid that
 * matches the home screen (same poster cards via [HomeGridAdapter]). Tapping an item
 * plays it; the subtitle shows the item count and total size.
 */
class DownloadsActivity : AppCompatActivity() {

    private lateinit var grid: RecyclerView
    private lateinit var empty: TextView
    private lateinit var subtitle: TextView
    private var adapter: HomeGridAdapter? = null
    private val items = ArrayList<Tile>()

    // Kept in a field so the same instance is added and removed again.
    private val dlObserver: () -> Unit = { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        applySystemBarInsets(findViewById(R.id.downloadsRoot))

        grid = findViewById(R.id.downloadsGrid)
        empty = findViewById(R.id.downloadsEmpty)
        subtitle = findViewById(R.id.downloadsSubtitle)
        findViewById<View>(R.id.downloadsBack).setOnClickListener { finish() }

        // The same span goes to the layout manager and to the adapter's span lookup, so both agree
        // on the column count.
        val span = spanCount()
        val a = HomeGridAdapter(
            null,
            items,
            0,
            {},
            {},
            { _, index -> play(index) },
        )
        val lm = GridLayoutManager(this, span)
        lm.spanSizeLookup = a.spanSizeLookup(span)
        grid.layoutManager = lm
        grid.adapter = a
        adapter = a
    }

    override fun onStart() {
        super.onStart()
        Downloads.addObserver(dlObserver)
        // Reloading here also picks up changes made while the activity was stopped and not
        // observing.
        reload()
    }

    override fun onStop() {
        super.onStop()
        Downloads.removeObserver(dlObserver)
    }

    private fun reload() = Threads.bg({
        // Read off the main thread.
        Downloads.downloadedTiles(this) to Downloads.totalBytes(this)
    }, { (tiles, bytes) ->
        items.clear()
        items.addAll(tiles)
        adapter?.submit(null, items)

        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) {
            subtitle.visibility = View.GONE
        } else {
            subtitle.text = getString(R.string.downloads_summary, items.size, Format.size(bytes))
            subtitle.visibility = View.VISIBLE
        }
    }, {})

    private fun play(index: Int) {
        // Guards against an index that no longer exists after a reload shrank the list.
        if (index !in items.indices) return
        PlaybackQueue.set(items, index)
        startActivity(PlayerActivity.intent(this, 0L))
    }

    private fun spanCount(): Int {
        // Width in dp is divided by 220, truncated and clamped to 2..6. A 1080 px screen at
        // density 2.625 is about 411 dp, giving 1 and so 2 columns; 1920 px at density 1.5 is 1280
        // dp, giving 5 columns.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return (widthDp / 220f).toInt().coerceIn(2, 6)
    }
}
