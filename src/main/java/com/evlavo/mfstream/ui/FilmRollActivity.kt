/*
 * Shows one title's shots from a URL list passed in the intent: the current shot large, with a
 * counter, a horizontal thumbnail strip, reaction buttons and comments. show clamps and stores
 * position, loads the image, refreshes the strip and fetches that shot's ShotState; paint fills
 * the reaction counts and the comments from it. Reactions and comments send the title id and shot
 * index to Api and repaint from the reply. Replies for a shot that is no longer shown are dropped
 * by comparing a captured index with position.
 */
package com.evlavo.mfstream.ui

import android.content.Context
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
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.ShotState
import com.evlavo.mfstream.net.Threads

/** One title's film roll, shot by shot: the shot large, its reactions and its comments. */
class FilmRollActivity : AppCompatActivity() {

    /**
     * The title id sent with every shot call; 0 if the extra is missing.
     */
    private var id = 0L
    private var urls: List<String> = emptyList()
    /**
     * The index of the shown shot, kept within urls by show.
     */
    private var position = 0
    private lateinit var image: ImageView
    private lateinit var counter: TextView
    private lateinit var strip: RecyclerView
    private lateinit var comments: LinearLayout
    private lateinit var input: EditText
    // Reaction kind → its button.
    private lateinit var buttons: Map<String, Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filmroll)
        applySystemBarInsets(findViewById(R.id.rollRoot))
        id = intent.getLongExtra(E_ID, 0L)
        // A missing list becomes empty, which closes the screen below.
        urls = intent.getStringArrayListExtra(E_URLS) ?: arrayListOf()
        position = intent.getIntExtra(E_POSITION, 0)
        // Nothing to show without shots.
        if (urls.isEmpty()) { finish(); return }

        findViewById<View>(R.id.rollBack).setOnClickListener { finish() }
        image = findViewById(R.id.rollImage)
        counter = findViewById(R.id.rollCounter)
        comments = findViewById(R.id.rollComments)
        input = findViewById(R.id.rollCommentInput)
        strip = findViewById(R.id.rollStrip)
        strip.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        strip.adapter = StripAdapter()
        // The neighbours may fall out of range; show clamps them, so Prev on the first shot just
        // reloads it.
        findViewById<View>(R.id.rollPrev).setOnClickListener { show(position - 1) }
        findViewById<View>(R.id.rollNext).setOnClickListener { show(position + 1) }

        // The keys are the reaction kinds sent to Api.shotReact and looked up in ShotState.
        buttons = mapOf(
            "love" to findViewById(R.id.rollLove),
            "favorite" to findViewById(R.id.rollFav),
            "devil" to findViewById(R.id.rollDevil),
            "feature" to findViewById(R.id.rollFeature),
        )
        // Feature is for managers only, as on the tile cards.
        buttons.getValue("feature").visibility = if (Session.isManager) View.VISIBLE else View.GONE
        for ((kind, btn) in buttons) btn.setOnClickListener { react(kind) }
        findViewById<Button>(R.id.rollCommentPost).setOnClickListener { postComment() }
        show(position)
    }

    private fun show(index: Int) {
        // With 5 shots, index 7 becomes 4 and index -1 becomes 0.
        position = index.coerceIn(0, urls.lastIndex)
        Images.load(image, urls[position], R.drawable.poster_placeholder)
        counter.text = "${position + 1} / ${urls.size}"
        // Rebinding every thumbnail moves the full-opacity mark to the new shot.
        strip.adapter?.notifyDataSetChanged()
        strip.scrollToPosition(position)
        // Captured so that a late reply for an earlier shot is not painted over this one.
        val shown = position
        Threads.bg({ Api.shot(id, shown) }, { if (shown == position) paint(it) }, ::toast)
    }

    private fun paint(s: ShotState) {
        val labels = mapOf("love" to R.string.shot_love, "favorite" to R.string.shot_favorite,
            "devil" to R.string.shot_devil, "feature" to R.string.shot_feature)
        for ((kind, btn) in buttons) {
            // A kind missing from the counts shows 0, for example "Love 0".
            btn.text = "${getString(labels.getValue(kind))} ${s.counts[kind] ?: 0}"
            // Kinds in s.mine are drawn at full opacity; the others are dimmed.
            btn.alpha = if (kind in s.mine) 1f else 0.6f
        }
        showComments(s.comments)
    }

    private fun showComments(list: List<Comment>) {
        // The list is rebuilt from scratch each time, so a repaint never duplicates rows.
        comments.removeAllViews()
        addCommentRows(comments, list)
        if (list.isEmpty()) comments.addView(TextView(this).apply {
            setText(R.string.comments_none); setTextColor(getColor(R.color.text_dim))
        })
    }

    private fun react(kind: String) {
        val shown = position
        // The same stale check as in show, with the reply's ShotState repainting the buttons and
        // comments.
        Threads.bg({ Api.shotReact(id, shown, kind) }, { if (shown == position) paint(it) }, ::toast)
    }

    private fun postComment() {
        val body = input.text.toString().trim()
        // Whitespace-only input is never sent.
        if (body.isEmpty()) return
        // The comment list the server returns replaces the shown comments.
        Threads.bg({ Api.shotComment(id, position, body) }, {
            // The input is cleared only on success, so a failed post keeps the typed text.
            input.setText("")
            showComments(it)
        }, ::toast)
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    private inner class StripAdapter : RecyclerView.Adapter<StripAdapter.VH>() {
        inner class VH(val img: ImageView) : RecyclerView.ViewHolder(img)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_shot, parent, false) as ImageView)

        override fun getItemCount() = urls.size

        override fun onBindViewHolder(h: VH, i: Int) {
            Images.load(h.img, urls[i], R.drawable.poster_placeholder)
            // The current shot is marked by full opacity.
            h.img.alpha = if (i == position) 1f else 0.5f
            // Tapping a thumbnail shows that shot through the same path as Prev and Next.
            h.img.setOnClickListener { show(i) }
        }
    }

    companion object {
        private const val E_ID = "id"
        private const val E_URLS = "urls"
        private const val E_POSITION = "position"

        /**
         * The URL list must be an ArrayList to travel as a string array list extra.
         */
        fun intent(ctx: Context, id: Long, urls: ArrayList<String>, position: Int): Intent =
            Intent(ctx, FilmRollActivity::class.java)
                .putExtra(E_ID, id).putStringArrayListExtra(E_URLS, urls).putExtra(E_POSITION, position)
    }
}
