/*
 * Shows one title's detail screen, loaded by the slug passed in the launching intent. onCreate
 * binds the views and fetches the title in the background; render then fills every section and
 * wires the buttons, and afterwards the reaction, flag and comment handlers each send one request
 * and redraw only their own part from the response. The detail field and the current user's
 * reaction are the state these handlers share. A failed first load shows the message and closes
 * the screen, while later failures only show a toast. Manager sessions also get an edit button and
 * a button to request a film roll.
 */
package com.evlavo.mfstream.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Comment
import com.evlavo.mfstream.net.FilmShot
import com.evlavo.mfstream.net.PlaybackQueue
import com.evlavo.mfstream.net.Reactions
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.net.TitleDetail
import com.evlavo.mfstream.net.toTile

class DetailActivity : AppCompatActivity() {

    private lateinit var backdrop: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var description: TextView
    private lateinit var play: Button
    private lateinit var like: Button
    private lateinit var love: Button
    private lateinit var fav: Button
    private lateinit var devil: Button
    private lateinit var related: RecyclerView

    /**
     * Stays null until render runs, so the reaction, flag and comment handlers return without a
     * request if they fire before the title has loaded.
     */
    private var detail: TitleDetail? = null
    /**
     * The current user's reaction as a string; renderReactions compares it with "like" and "love",
     * so any other value highlights neither button.
     */
    private var mine: String = ""
    /**
     * Favorite and devil state, seeded from the loaded title and then replaced by each toggle
     * response; renderFlags reads only these two fields.
     */
    private var isFav: Boolean = false
    private var isDevil: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        applySystemBarInsets(findViewById<View>(android.R.id.content))

        findViewById<View>(R.id.detailBack).setOnClickListener { finish() }
        backdrop = findViewById(R.id.detailBackdrop)
        title = findViewById(R.id.detailTitle)
        meta = findViewById(R.id.detailMeta)
        description = findViewById(R.id.detailDescription)
        play = findViewById(R.id.detailPlay)
        like = findViewById(R.id.detailLike)
        love = findViewById(R.id.detailLove)
        fav = findViewById(R.id.detailFav)
        devil = findViewById(R.id.detailDevil)
        related = findViewById(R.id.relatedList)
        related.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // A missing extra becomes an empty slug, so both a missing and a blank slug close the
        // screen before any request is sent.
        val slug = intent.getStringExtra(EXTRA_SLUG).orEmpty()
        if (slug.isBlank()) {
            finish()
            return
        }
        // The second block receives the loaded title; the third gets an error message, shows it
        // and closes the screen, because there is nothing to show without a title.
        Threads.bg({ Api.title(slug) }, { render(it) }) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun render(d: TitleDetail) {
        detail = d
        mine = d.mine
        title.text = d.title
        meta.text = buildMeta(d)
        description.text = d.description
        Images.load(backdrop, d.poster, R.drawable.poster_placeholder)

        // Continue-watching semantics: resume at the saved position, shown on the button.
        val total = if (d.watchDuration > 0) d.watchDuration else Int.MAX_VALUE
        // Resume only when the saved position is inside (0, total). For example, duration 3600
        // with position 1200 resumes, and position 3600 or 0 plays from the start. When the
        // duration is 0, total becomes Int.MAX_VALUE, so any positive position resumes.
        val resume = d.watchPosition in 1 until total
        play.text = getString(if (resume) R.string.resume else R.string.play)
        play.setOnClickListener {
            PlaybackQueue.single(d.toTile())
            // The saved position is scaled by 1000 with Long arithmetic, so large values cannot
            // overflow Int. It is passed only when the button reads resume; play starts at 0.
            startActivity(PlayerActivity.intent(this, if (resume) d.watchPosition * 1000L else 0L))
        }
        // Gives the play button the initial focus once the content has been filled in.
        play.requestFocus()

        renderReactions(Reactions(d.like, d.love, d.mine))
        like.setOnClickListener { toggle("like") }
        love.setOnClickListener { toggle("love") }

        isFav = d.favorite
        isDevil = d.devil
        renderFlags()
        fav.setOnClickListener { toggleFlag(fav = true) }
        devil.setOnClickListener { toggleFlag(fav = false) }

        val edit = findViewById<Button>(R.id.detailEdit)
        if (Session.isManager) {
            edit.visibility = View.VISIBLE
            edit.setOnClickListener { startActivity(ArchiveActivity.editIntent(this, d.slug)) }
        } else {
            edit.visibility = View.GONE
        }

        related.adapter = TileAdapter(d.related) { openDetail(it) }
        findViewById<TextView>(R.id.relatedTitle).visibility =
            if (d.related.isEmpty()) View.GONE else View.VISIBLE

        renderComments(d.comments)
        findViewById<Button>(R.id.detailCommentPost).setOnClickListener { postComment() }

        renderFilmRoll(d)
    }

    private fun renderFilmRoll(d: TitleDetail) {
        val header = findViewById<View>(R.id.detailRollHeader)
        val roll = findViewById<RecyclerView>(R.id.detailRoll)
        val gen = findViewById<Button>(R.id.detailRollGen)
        val canGen = Session.isManager
        // The header stays visible when the title has shots or the user can generate them, so a
        // manager still sees the generate button when the roll is empty.
        header.visibility = if (d.filmRoll.isEmpty() && !canGen) View.GONE else View.VISIBLE
        gen.visibility = if (canGen) View.VISIBLE else View.GONE
        roll.visibility = if (d.filmRoll.isEmpty()) View.GONE else View.VISIBLE
        gen.setOnClickListener {
            Toast.makeText(this, getString(R.string.film_roll_generating), Toast.LENGTH_SHORT).show()
            // The success block is empty, so a generated roll does not appear on this screen until
            // the title is loaded again.
            Threads.bg({ Api.mediaFilmroll(d.id) }, {}, { m -> Toast.makeText(this, m, Toast.LENGTH_SHORT).show() })
        }
        if (d.filmRoll.isNotEmpty()) {
            roll.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // The URLs are kept in the same order as the shots, so the clicked position indexes
            // the matching image in the list handed to FilmRollActivity.
            val urls = ArrayList(d.filmRoll.map { it.url })
            roll.adapter = ShotStripAdapter(d.filmRoll) { position ->
                startActivity(FilmRollActivity.intent(this, d.id, urls, position))
            }
        }
    }

    private class ShotStripAdapter(
        private val shots: List<FilmShot>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ShotStripAdapter.VH>() {
        class VH(val img: ImageView) : RecyclerView.ViewHolder(img)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_shot, parent, false) as ImageView
            return VH(view)
        }

        override fun getItemCount() = shots.size

        override fun onBindViewHolder(h: VH, position: Int) {
            Images.load(h.img, shots[position].url, R.drawable.poster_placeholder)
            // The listener is reset on every bind so that it reports the position of the shot now
            // bound to this recycled view.
            h.img.setOnClickListener { onClick(position) }
        }
    }

    private fun renderComments(list: List<Comment>) {
        val box = findViewById<LinearLayout>(R.id.detailComments)
        // Clearing first lets postComment call this again with the full list returned by the
        // server without duplicating rows.
        box.removeAllViews()
        findViewById<TextView>(R.id.detailCommentsEmpty).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        addCommentRows(box, list)
    }

    private fun postComment() {
        val d = detail ?: return
        val input = findViewById<EditText>(R.id.detailCommentInput)
        val body = input.text.toString().trim()
        // Whitespace-only input is trimmed to empty and ignored without a request.
        if (body.isEmpty()) return
        // The input is cleared only on success, so the text stays in place for a retry when the
        // request fails.
        Threads.bg({ Api.comment(d.id, body) }, {
            input.setText("")
            renderComments(it)
        }) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    private fun buildMeta(d: TitleDetail): String {
        val parts = mutableListOf<String>()
        if (d.duration > 0) parts += Format.duration(d.duration)
        // A non-empty categories list takes precedence and the single category is used only as a
        // fallback. For example, categories ["Drama", "War"], director "Kim" and six actors
        // produce the duration, then "Drama, War", then "Kim", then the first four actors.
        when {
            d.categories.isNotEmpty() -> parts += d.categories.joinToString(", ")
            d.category.isNotBlank() -> parts += d.category
        }
        if (d.origin.isNotBlank()) parts += d.origin
        if (d.director.isNotBlank()) parts += d.director
        if (d.actors.isNotEmpty()) parts += d.actors.take(4).joinToString(", ")
        return parts.joinToString("   ·   ")
    }

    private fun renderReactions(r: Reactions) {
        mine = r.mine
        // A filled heart marks the user's own like; the love count always uses the same glyph and
        // shows the user's choice only through alpha.
        like.text = if (r.mine == "like") "♥ ${r.like}" else "♡ ${r.like}"
        love.text = "❤ ${r.love}"
        like.alpha = if (r.mine == "like") 1f else 0.85f
        love.alpha = if (r.mine == "love") 1f else 0.85f
    }

    private fun toggle(type: String) {
        val d = detail ?: return
        // Counts are never changed locally; the Reactions returned by the server replace both
        // counts and the user's own reaction.
        Threads.bg({ Api.react(d.id, type) }, { renderReactions(it) }) {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderFlags() {
        // An inactive flag is dimmed to 0.4, more than the 0.85 used for reactions.
        fav.alpha = if (isFav) 1f else 0.4f
        devil.alpha = if (isDevil) 1f else 0.4f
    }

    private fun toggleFlag(fav: Boolean) {
        val d = detail ?: return
        // The boolean returned by the server is the new flag state, so the screen follows the
        // server even if two taps cross.
        Threads.bg({ if (fav) Api.favorite(d.id) else Api.devil(d.id) }, { on ->
            if (fav) isFav = on else isDevil = on
            renderFlags()
        }) { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    private fun openDetail(t: Tile) =
        startActivity(Intent(this, DetailActivity::class.java).putExtra(EXTRA_SLUG, t.slug))

    companion object {
        const val EXTRA_SLUG = "slug"
    }
}

/** One item_comment row per comment, appended to [box]; shared with FilmRollActivity. */
internal fun addCommentRows(box: LinearLayout, list: List<Comment>) {
    // Rows are appended without clearing, so callers must empty the box first; the author line
    // gets " · " and the timestamp only when createdAt is not blank.
    val inflater = LayoutInflater.from(box.context)
    for (c in list) {
        val row = inflater.inflate(R.layout.item_comment, box, false)
        row.findViewById<TextView>(R.id.commentAuthor).text =
            if (c.createdAt.isNotBlank()) "${c.author} · ${c.createdAt}" else c.author
        row.findViewById<TextView>(R.id.commentBody).text = c.body
        box.addView(row)
    }
}
