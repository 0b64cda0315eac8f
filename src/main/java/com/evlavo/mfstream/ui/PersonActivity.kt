/*
 * Shows one person's details and videos: it reads a kind, slug and name from its launch intent,
 * fetches the person page in the background, and renders it in one RecyclerView. A ConcatAdapter
 * puts one header row above the tile grid, and the span lookup gives the header the full width.
 * The fetched PersonDetail lives in `detail`, and the header reads it on every bind. So each load
 * or toggle first updates `detail` (and `videos`), then calls notifyItemChanged(0) to redraw the
 * header. The toggles do nothing until a load has succeeded, because they return early while
 * `detail` is null.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.PersonDetail
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile

/**
 * Shows one actor or producer: a header (photo, name, origin, bio, favorite
 * and devil toggles) above a grid of everything the person appears in.
 */
class PersonActivity : AppCompatActivity() {

    /**
     * Defaults to "actor". Only "producer" changes the header glyph, and only "actor" shows the
     * devil toggle.
     */
    private var kind: String = "actor"
    private var slug: String = ""

    private lateinit var title: TextView
    private lateinit var grid: RecyclerView
    private lateinit var spinner: ProgressBar

    /**
     * The same list instance is handed to TileAdapter at creation and refilled by load; the header
     * reads its size for the video count label.
     */
    private val videos = ArrayList<Tile>()
    private val header = HeaderAdapter()
    private var tiles: TileAdapter? = null

    private var detail: PersonDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person)
        applySystemBarInsets(findViewById(R.id.personScreenRoot))

        findViewById<View>(R.id.personBack).setOnClickListener { finish() }

        // takeIf turns a blank extra into null so the default applies; for example, "" or "  "
        // both give "actor".
        kind = intent.getStringExtra(E_KIND)?.takeIf { it.isNotBlank() } ?: "actor"
        slug = intent.getStringExtra(E_SLUG).orEmpty()

        title = findViewById(R.id.personTitle)
        // The passed-in name fills the title right away, so it isn't empty during the fetch; load
        // later replaces it with the server's name.
        title.text = intent.getStringExtra(E_NAME).orEmpty()

        // Without a slug there is nothing to fetch, so the screen closes before grid, spinner and
        // tiles are assigned; those lateinit fields stay unset on this path.
        if (slug.isBlank()) {
            finish()
            return
        }

        grid = findViewById(R.id.personGrid)
        spinner = findViewById(R.id.personSpinner)

        val cols = spanCount()
        val adapter = TileAdapter(videos, R.layout.item_grid_tile) { openDetail(it) }
        tiles = adapter

        // The person header spans every column; the video grid packs beneath it.
        grid.layoutManager = GridLayoutManager(this, cols).apply {
            // Position 0 is the header and takes all columns, while each tile takes one; with 3
            // columns the header fills the first row and tiles follow three per row.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    if (position == 0) cols else 1
            }
        }
        grid.adapter = ConcatAdapter(header, adapter)

        load()
    }

    /**
     * Columns for the video grid, from the screen width in dp and the chosen
     * tile size.
     */
    private fun spanCount(): Int {
        // Dividing pixels by density gives dp; for example, 1080 px at density 2.625 is about 411
        // dp.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return TileSizing.columns(widthDp, Session.tileSize)
    }

    private fun load() {
        spinner.visibility = View.VISIBLE
        // Threads.bg takes the work, a success handler and an error handler; both handlers hide
        // the spinner.
        Threads.bg({ Api.person(kind, slug) }, { page ->
            spinner.visibility = View.GONE
            detail = page.person
            title.text = page.person.name
            // Clearing and refilling, rather than replacing, keeps the list instance TileAdapter
            // was built with.
            videos.clear()
            videos.addAll(page.videos)
            // The header redraw picks up both the new detail and the new video count, so it must
            // come after the refill.
            header.notifyItemChanged(0)
            tiles?.submit(videos)
        }, { msg ->
            spinner.visibility = View.GONE
            toast(msg)
        })
    }

    /** Flips the favorite on the server, then re-renders the header with the
     *  answer the server returned. */
    private fun toggleFavorite() {
        // Returns silently until load has set detail, so taps before the first successful load are
        // ignored.
        val d = detail ?: return
        Threads.bg({ Api.personFavorite(kind, d.slug) }, { isFav ->
            detail = detail?.copy(isFav = isFav)
            header.notifyItemChanged(0)
        }, { msg -> toast(msg) })
    }

    /** Toggles the actor's "devil" mark on the server, then re-renders the
     *  header with the answer the server returned. */
    private fun toggleDevil() {
        val d = detail ?: return
        // The call is made whatever the kind is; only the button's visibility limits it to actors.
        Threads.bg({ Api.actorDevil(d.slug) }, { nowDevil ->
            detail = detail?.copy(isDevil = nowDevil)
            header.notifyItemChanged(0)
        }, { msg -> toast(msg) })
    }

    private fun openDetail(tile: Tile) {
        startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, tile.slug))
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * The single header row: hero photo (or role glyph), name, origin, bio
     * blurb, and the favorite/devil toggles + video count.
     */
    private inner class HeaderAdapter : RecyclerView.Adapter<HeaderVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderVH =
            HeaderVH(LayoutInflater.from(parent.context).inflate(R.layout.item_person_hero, parent, false))
        override fun onBindViewHolder(holder: HeaderVH, position: Int) = holder.bind()
        // Always exactly one row, even before detail arrives; bind then shows empty text and the
        // role glyph.
        override fun getItemCount(): Int = 1
    }

    private inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val photo: ImageView = v.findViewById(R.id.personHeroPhoto)
        private val glyph: TextView = v.findViewById(R.id.personHeroGlyph)
        private val name: TextView = v.findViewById(R.id.personHeroName)
        private val origin: TextView = v.findViewById(R.id.personHeroOrigin)
        private val bio: TextView = v.findViewById(R.id.personHeroBio)
        private val fav: Button = v.findViewById(R.id.personHeroFav)
        private val devil: Button = v.findViewById(R.id.personHeroDevil)
        private val videosLabel: TextView = v.findViewById(R.id.personHeroVideos)

        fun bind() {
            val d = detail
            name.text = d?.name ?: ""
            origin.text = d?.origin ?: ""
            // The origin and bio rows collapse when null or blank, so no empty gap remains.
            origin.visibility = if (!d?.origin.isNullOrBlank()) View.VISIBLE else View.GONE
            bio.text = d?.bio ?: ""
            bio.visibility = if (!d?.bio.isNullOrBlank()) View.VISIBLE else View.GONE

            if (d != null && d.photo.isNotBlank()) {
                glyph.visibility = View.GONE
                Images.load(photo, d.photo, R.drawable.poster_placeholder)
            } else {
                // Clear any prior photo and show the role glyph instead.
                photo.setImageDrawable(null)
                glyph.text = if (kind == "producer") "🎬" else "🎭"
                glyph.visibility = View.VISIBLE
            }

            val isFav = d?.isFav == true
            fav.setText(if (isFav) R.string.person_favorite_on else R.string.person_favorite_off)
            // An off state is dimmed to half alpha and an on state is fully opaque; the devil
            // button follows the same rule.
            fav.alpha = if (isFav) 1f else 0.5f
            fav.setOnClickListener { toggleFavorite() }

            // The devil toggle is shown for actors only.
            devil.visibility = if (kind == "actor") View.VISIBLE else View.GONE
            val isDevil = d != null && d.isDevil
            devil.alpha = if (isDevil) 1f else 0.5f
            devil.setOnClickListener { toggleDevil() }

            // The plural form is chosen by videos.size, and the count is also formatted into the
            // string; zero uses the separate no-videos text instead.
            videosLabel.text = if (videos.isEmpty()) getString(R.string.person_no_videos)
            else resources.getQuantityString(R.plurals.person_videos, videos.size, videos.size)
        }
    }

    companion object {
        /**
         * Extra keys written by intent() and read back in onCreate; both sides must use the same
         * constants.
         */
        private const val E_KIND = "kind"
        private const val E_SLUG = "slug"
        private const val E_NAME = "name"

        /** Launch the screen for a person row. `kind` is "actor" or "producer". */
        fun intent(ctx: Context, kind: String, slug: String, name: String): Intent =
            Intent(ctx, PersonActivity::class.java)
                .putExtra(E_KIND, kind)
                .putExtra(E_SLUG, slug)
                .putExtra(E_NAME, name)
    }
}
