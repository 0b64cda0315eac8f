/*
 * Shows a vertical list of film rolls, where each row is a tappable title above a horizontal strip
 * of shot thumbnails. onCreate wires up the views and calls load, which fetches rolls through
 * Threads.bg, replaces the shared items list and refreshes the outer adapter. Each row builds its
 * own ShotAdapter for its roll when bound. A title tap opens DetailActivity by slug, and a shot
 * tap opens FilmRollActivity at that shot's index with all of the roll's shot URLs.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.RollShot
import com.evlavo.mfstream.net.RollVideo
import com.evlavo.mfstream.net.Threads

/*
 * フィルムロールの一覧画面。作品ごとに「タイトル / ショット(コマ)の横スクロール列」を縦に並べる。
 * ・タイトルタップ：その作品の詳細へ (DetailActivity slug)。
 * ・ショットタップ：FilmRollActivity を該当ショット番号で開く。
 */
class RollsActivity : AppCompatActivity() {

    /**
     * Single backing list for RollAdapter; only load's success callback changes it, by clearing
     * and refilling it before notifyDataSetChanged.
     */
    private val items = ArrayList<RollVideo>()
    private lateinit var list: RecyclerView
    private lateinit var spinner: ProgressBar
    private lateinit var empty: TextView
    private lateinit var count: TextView
    /**
     * Reads items on every call, so it can be attached before data arrives and simply reports zero
     * rows until then.
     */
    private val adapter = RollAdapter()

    /** 横方向のショット列を縦方向のフィルム一覧(RecyclerView)の中に持つ二重リスト。 */
    private inner class RollAdapter : RecyclerView.Adapter<RollVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RollVH =
            RollVH(LayoutInflater.from(parent.context).inflate(R.layout.item_roll, parent, false))
        override fun getItemCount(): Int = items.size
        override fun onBindViewHolder(h: RollVH, position: Int) = h.bind(items[position])
    }

    private inner class RollVH(v: View) : RecyclerView.ViewHolder(v) {
        private val title: TextView = v.findViewById(R.id.rollTitle)
        private val strip: RecyclerView = v.findViewById(R.id.rollStrip)
        fun bind(roll: RollVideo) {
            title.text = roll.title
            title.setOnClickListener { openVideo(roll) }
            // Every bind sets a fresh layout manager and ShotAdapter, so a recycled row never
            // keeps the previous roll's strip.
            strip.layoutManager = LinearLayoutManager(this@RollsActivity, RecyclerView.HORIZONTAL, false)
            strip.adapter = ShotAdapter(roll)
        }
    }

    private inner class ShotAdapter(private val roll: RollVideo) : RecyclerView.Adapter<ShotVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShotVH =
            ShotVH(LayoutInflater.from(parent.context).inflate(R.layout.item_roll_shot, parent, false))
        override fun getItemCount(): Int = roll.shots.size
        /**
         * The adapter position doubles as the shot number handed to openShot, so this order must
         * match the URL order built there.
         */
        override fun onBindViewHolder(h: ShotVH, position: Int) = h.bind(roll, position, roll.shots[position])
    }

    private inner class ShotVH(v: View) : RecyclerView.ViewHolder(v) {
        private val image: ImageView = v.findViewById(R.id.rollShotImage)
        private val time: TextView = v.findViewById(R.id.rollShotTime)
        private val root: View = v.findViewById(R.id.rollShotRoot)
        fun bind(roll: RollVideo, index: Int, shot: RollShot) {
            Images.load(image, shot.url, R.drawable.poster_placeholder)
            // Blank times set the label to GONE, so a recycled holder cannot keep showing the time
            // of an earlier shot.
            if (shot.time.isNotBlank()) {
                time.text = shot.time
                time.visibility = View.VISIBLE
            } else {
                time.visibility = View.GONE
            }
            root.setOnClickListener { openShot(roll, index) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rolls)
        applySystemBarInsets(findViewById(R.id.rollsRoot))

        findViewById<View>(R.id.rollsBack).setOnClickListener { finish() }
        // Falls back to R.string.rolls when the extra is missing or blank; for example,
        // intent(ctx, " ") shows the default string.
        findViewById<TextView>(R.id.rollsTitle).text = intent.getStringExtra(E_TITLE)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.rolls)

        list = findViewById(R.id.rollsList)
        spinner = findViewById(R.id.rollsSpinner)
        empty = findViewById(R.id.rollsEmpty)
        count = findViewById(R.id.rollsCount)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        load()
    }

    private fun load() {
        // Shows the spinner and hides the empty label before the request, so the screen starts in
        // its loading state.
        spinner.visibility = View.VISIBLE
        empty.visibility = View.GONE
        Threads.bg({ Api.rolls() }, { rolls ->
            spinner.visibility = View.GONE
            items.clear()
            items.addAll(rolls)
            adapter.notifyDataSetChanged()
            // An empty list shows no count instead of "0"; for example, three rolls show "3".
            count.text = if (items.isEmpty()) "" else "${items.size}"
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }, { msg ->
            // 失敗時はメッセージを表示する。
            spinner.visibility = View.GONE
            // On failure the empty label carries the error message, and items is left untouched.
            empty.text = msg
            empty.visibility = View.VISIBLE
        })
    }

    /** フィルム名タイトルをタップ → その作品の詳細へ。 */
    private fun openVideo(v: RollVideo) {
        // Rolls with a blank slug have no detail screen to open, so title taps on them do nothing.
        if (v.slug.isBlank()) return
        startActivity(Intent(this, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, v.slug))
    }

    /** ショットをタップ → その作品のフィルムロール(FilmRollActivity)を該当ショット番号で開く。 */
    private fun openShot(v: RollVideo, index: Int) {
        // Shot URLs are copied in shot order, so the index from ShotVH picks the same shot in
        // FilmRollActivity; tapping the third thumbnail passes index 2.
        val urls = ArrayList(v.shots.map { it.url })
        startActivity(FilmRollActivity.intent(this, v.id, urls, index))
    }

    companion object {
        private const val E_TITLE = "title"

        /**
         * Stores title under E_TITLE, which onCreate reads back for the header text.
         */
        fun intent(ctx: Context, title: String): Intent =
            Intent(ctx, RollsActivity::class.java).putExtra(E_TITLE, title)
    }
}
