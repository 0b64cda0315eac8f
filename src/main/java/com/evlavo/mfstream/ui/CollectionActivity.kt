/*
 * Loads one marked collection, picked by the "which" extra, and shows it in a single grid: a
 * full-width header row of marked people above the marked video tiles. onCreate reads the extras,
 * builds a GridLayoutManager whose lookup gives position 0 the whole row, joins HeaderAdapter and
 * TileAdapter through a ConcatAdapter, and then calls load. load fills the people and videos lists
 * that both adapters read, rebinds the header and submits the videos. Tapping a video opens
 * DetailActivity by slug, and tapping a person opens PersonActivity as an "actor".
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.MarkedCollection
import com.evlavo.mfstream.net.Person
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile

/**
 * A marked collection ("favorites" or "devils"): marked people in a
 * horizontal row on top, marked videos in the grid below.
 */
class CollectionActivity : AppCompatActivity() {

    private lateinit var grid: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var empty: TextView
    private lateinit var count: TextView

    /**
     * Only "devils" changes the default title and the empty text; any other value behaves like
     * favorites. The value is passed unchanged to Api.marked.
     */
    private var which = "favorites"
    private val people = ArrayList<Person>()
    private val videos = ArrayList<Tile>()

    private var tileAdapter: TileAdapter? = null
    private val header = HeaderAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collection)
        applySystemBarInsets(findViewById(R.id.collRoot))

        findViewById<View>(R.id.collBack).setOnClickListener { finish() }
        // A missing or blank extra falls back to "favorites".
        which = intent.getStringExtra(E_WHICH)?.takeIf { it.isNotBlank() } ?: "favorites"
        // A blank title falls back to the string resource that matches which.
        val title = intent.getStringExtra(E_TITLE)?.takeIf { it.isNotBlank() }
            ?: getString(if (which == "devils") R.string.devils else R.string.favorites)
        findViewById<TextView>(R.id.collTitle).text = title

        grid = findViewById(R.id.collGrid)
        spinner = findViewById(R.id.collSpinner)
        empty = findViewById(R.id.collEmpty)
        count = findViewById(R.id.collCount)
        // The empty text is set before load, and a failed load overwrites it with the error
        // message.
        empty.setText(if (which == "devils") R.string.devils_empty else R.string.favorites_empty)

        val span = spanCount()
        tileAdapter = TileAdapter(videos, R.layout.item_grid_tile) { openDetail(it) }
        // The people header (position 0) spans the full row.
        val lm = GridLayoutManager(this, span).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The ConcatAdapter puts the single header at position 0 and tiles from position 1
                // on. With a span of 3, the header fills all 3 columns and each tile takes 1.
                override fun getSpanSize(position: Int) = if (position == 0) span else 1
            }
        }
        grid.layoutManager = lm
        // The header adapter must come first so that position 0 is the header, as the span lookup
        // assumes.
        grid.adapter = ConcatAdapter(header, tileAdapter!!)
        load()
    }

    private fun spanCount(): Int {
        // Width in dp, the same conversion as used for the tile columns, passed with the session
        // tile size to TileSizing.columns.
        val dp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return TileSizing.columns(dp, Session.tileSize)
    }

    private fun load() {
        spinner.visibility = View.VISIBLE
        empty.visibility = View.GONE
        Threads.bg({ Api.marked(which) }, { result: MarkedCollection ->
            spinner.visibility = View.GONE
            people.clear(); people.addAll(result.people)
            videos.clear(); videos.addAll(result.videos)
            // Rebinds the header so its labels and people row reflect the new people list.
            header.notifyItemChanged(0)
            tileAdapter?.submit(videos)
            // The count reflects videos only; marked people are not counted.
            count.text = if (videos.isEmpty()) "" else videos.size.toString()
            // The empty label appears only when both lists are empty. For example, 2 people and 0
            // videos shows the people header with no empty label.
            val nothing = people.isEmpty() && videos.isEmpty()
            empty.visibility = if (nothing) View.VISIBLE else View.GONE
        }, { msg ->
            spinner.visibility = View.GONE
            empty.text = msg
            empty.visibility = View.VISIBLE
        })
    }

    private fun openDetail(tile: Tile) {
        startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, tile.slug))
    }

    private inner class HeaderAdapter : RecyclerView.Adapter<HeaderVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            HeaderVH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_collection_people, parent, false))
        override fun onBindViewHolder(h: HeaderVH, position: Int) = h.bind()
        /**
         * The header is always one item, even with no people; bind then hides its parts, so it
         * takes up no visible space.
         */
        override fun getItemCount() = 1
    }

    private inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val label: TextView = v.findViewById(R.id.collPeopleLabel)
        private val row: RecyclerView = v.findViewById(R.id.collPeopleRow)
        private val videosLabel: TextView = v.findViewById(R.id.collVideosLabel)

        fun bind() {
            val hasPeople = people.isNotEmpty()
            label.visibility = if (hasPeople) View.VISIBLE else View.GONE
            row.visibility = if (hasPeople) View.VISIBLE else View.GONE
            videosLabel.visibility = if (videos.isNotEmpty()) View.VISIBLE else View.GONE
            // With no people, the row gets no layout manager or adapter.
            if (!hasPeople) return
            // Card width is 132 dp in pixels. For example, at density 3.0 that is 396 px.
            val cardW = (132 * resources.displayMetrics.density).toInt()
            // A fresh layout manager and PersonAdapter are set on each bind, over the shared
            // people list.
            row.layoutManager = LinearLayoutManager(this@CollectionActivity, LinearLayoutManager.HORIZONTAL, false)
            row.adapter = PersonAdapter(people, "actor", cardW) { p ->
                startActivity(PersonActivity.intent(this@CollectionActivity, "actor", p.slug, p.name))
            }
        }
    }

    companion object {
        private const val E_WHICH = "which"
        private const val E_TITLE = "title"

        /**
         * Builds the launch intent. Both extras may be blank, and onCreate falls back to the
         * defaults for which and the title.
         */
        fun intent(ctx: Context, which: String, title: String): Intent =
            Intent(ctx, CollectionActivity::class.java)
                .putExtra(E_WHICH, which)
                .putExtra(E_TITLE, title)
    }
}
