/*
 * Plays PlaybackQueue's current tile in an ExoPlayer that exists only between onStart and onStop;
 * startMs carries the start position across these rebuilds and across queue moves. playCurrent
 * loads the tile's hls URL into the player and repaints the title, reactions, queue and mute
 * state; playNext, jump and the end card's delayed autoplay move the queue and then call it.
 * saveWatch reports position and duration to Api when playback stops playing, when the screen
 * stops and before each move. The reaction buttons update the shared Tile's flags from the
 * server's replies.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.PlaybackQueue
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.offline.Downloads

/**
 * Full screen playback of the current PlaybackQueue tile with ExoPlayer. Every request goes
 * through the offline cache first (downloaded titles play without the network), and the session
 * token is sent as a bearer header.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    /**
     * Null while the activity is stopped; every use checks for that.
     */
    private var player: ExoPlayer? = null
    private lateinit var spinner: ProgressBar
    private lateinit var poster: ImageView
    private lateinit var endCard: View
    private lateinit var mute: ImageButton
    /**
     * The tile playCurrent last loaded, read by the reactions, saveWatch and the end card.
     */
    private var tile: Tile? = null
    /**
     * The start position in ms for the next setMediaItem: set from the intent, then by onStop,
     * playNext and jump.
     */
    private var startMs = 0L
    /**
     * Kept outside the player, so paintMute reapplies it to each new player.
     */
    private var muted = false
    /**
     * Posts the delayed autoplay; the callback is removed on stop and before any manual move.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val autoNext = Runnable { playNext() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The phone layout is chosen as BrowseActivity chooses its phone feed.
        val phone = !isTelevision(this) && resources.configuration.smallestScreenWidthDp < 600
        setContentView(if (phone) R.layout.activity_player_phone else R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        spinner = findViewById(R.id.playerSpinner)
        poster = findViewById(R.id.playerPoster)
        endCard = findViewById(R.id.endCard)
        mute = findViewById(R.id.btnMute)
        startMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnBackTop).setOnClickListener { finish() }
        mute.setOnClickListener { muted = !muted; paintMute() }
        findViewById<View>(R.id.btnNext).setOnClickListener { playNext() }
        findViewById<View>(R.id.endNext).setOnClickListener { playNext() }
        findViewById<Button>(R.id.btnLove).setOnClickListener {
            val t = tile ?: return@setOnClickListener
            // loved becomes true only when the server's reply marks "love" as the user's reaction.
            Threads.bg({ Api.react(t.id, "love") }, { r -> t.loved = r.mine == "love"; paintReactions() }, ::toast)
        }
        findViewById<Button>(R.id.btnFav).setOnClickListener {
            val t = tile ?: return@setOnClickListener
            Threads.bg({ Api.favorite(t.id) }, { v -> t.favorite = v; paintReactions() }, ::toast)
        }
        findViewById<Button>(R.id.btnDevil).setOnClickListener {
            val t = tile ?: return@setOnClickListener
            Threads.bg({ Api.devil(t.id) }, { v -> t.devil = v; paintReactions() }, ::toast)
        }
        findViewById<Button>(R.id.btnPoster).apply {
            visibility = if (Session.isManager) View.VISIBLE else View.GONE
            setOnClickListener {
                val t = tile ?: return@setOnClickListener
                // Whole seconds of the current position, for example 95 400 ms gives 95.
                val sec = ((player?.currentPosition ?: 0L) / 1000).toInt()
                Threads.bg({ Api.mediaThumbnail(t.id, sec) }, { toast(getString(R.string.poster_set)) }, ::toast)
            }
        }
        // "More info" on the end card opens the detail page of the tile that just played.
        (endCard as? ViewGroup)?.addView(Button(this).apply {
            text = getString(R.string.more_info); isAllCaps = false
            setOnClickListener {
                tile?.let { startActivity(Intent(this@PlayerActivity, DetailActivity::class.java).putExtra(DetailActivity.EXTRA_SLUG, it.slug)) }
            }
        })
        findViewById<RecyclerView>(R.id.endRecommended).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The nullable lookup covers layouts without the queue list; showQueue checks for it the
        // same way.
        findViewById<RecyclerView?>(R.id.suggestedList)?.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        paintMute()
    }

    /**
     * The player is built here and released in onStop. Each return to the foreground therefore
     * builds a new player, which resumes where the last one stopped.
     */
    override fun onStart() {
        super.onStart()
        // Covers both an empty queue and a tile whose hls is null or empty.
        if (PlaybackQueue.current()?.hls.isNullOrEmpty()) {
            // Without a URL there is nothing to play, so the screen closes.
            finish()
            return
        }
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(Downloads.playbackDataSourceFactory(this)))
            .build()
        player = exoPlayer
        playerView.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                spinner.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // The end card and autoplay start from onEnded.
                if (state == Player.STATE_ENDED) onEnded()
            }
            override fun onRenderedFirstFrame() { poster.visibility = View.GONE }
            // isPlaying turns false on pause, buffering, errors and the end, so the position is
            // saved at each of these.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (!isPlaying) saveWatch() }
            override fun onPlayerError(error: PlaybackException) {
                spinner.visibility = View.GONE
                toast(getString(R.string.playback_failed))
            }
        })
        playCurrent()
    }

    override fun onStop() {
        super.onStop()
        // Cancels a pending autoplay, so the queue never advances while the screen is stopped.
        ui.removeCallbacks(autoNext)
        // Must run before the release below, since saveWatch reads the live player.
        saveWatch()
        // Release the player once the activity is no longer visible.
        player?.let { startMs = it.currentPosition }
        // Detaching the view first leaves it holding no released player.
        playerView.player = null
        player?.release()
        player = null
    }

    private fun playCurrent() {
        // An empty queue closes the screen.
        val t = PlaybackQueue.current() ?: return finish()
        // Without a player (while stopped) nothing plays; onStart calls this again once it has
        // built one.
        val p = player ?: return
        tile = t
        endCard.visibility = View.GONE
        poster.visibility = View.VISIBLE
        Images.load(poster, t.poster, R.drawable.poster_placeholder)
        findViewById<TextView?>(R.id.playerTitle)?.text = t.title
        findViewById<TextView?>(R.id.watchTitle)?.text = t.title
        findViewById<TextView?>(R.id.watchMeta)?.text = Format.tileMeta(t.category, t.duration)
        paintReactions()
        showQueue()
        paintMute()
        // startMs becomes the start position of the new item.
        p.setMediaItem(MediaItem.fromUri(t.hls), startMs)
        p.playWhenReady = true
        p.prepare()
    }

    private fun playNext() {
        ui.removeCallbacks(autoNext)
        // At the last item there is nothing further, so the current one keeps playing.
        if (PlaybackQueue.next() == null) return
        saveWatch()
        // resumeSec is in seconds, so 90 becomes 90 000 ms; no item gives 0.
        startMs = (PlaybackQueue.advance()?.resumeSec ?: 0) * 1000L
        playCurrent()
    }

    private fun jump(t: Tile) {
        ui.removeCallbacks(autoNext)
        saveWatch()
        // Moves the queue to the picked tile before playCurrent reads PlaybackQueue.current.
        PlaybackQueue.jumpTo(t)
        startMs = t.resumeSec * 1000L
        playCurrent()
    }

    /** The end card offers the next queue item (which plays on its own) and related titles. */
    private fun onEnded() {
        saveWatch()
        val t = tile ?: return
        endCard.visibility = View.VISIBLE
        // Looks at the next item without advancing; playNext advances only when it runs.
        val next = PlaybackQueue.next()
        findViewById<Button>(R.id.endNext).apply {
            visibility = if (next == null) View.GONE else View.VISIBLE
            text = next?.let { getString(R.string.up_next_title, it.title) } ?: ""
        }
        if (next != null) {
            toast(getString(R.string.autoplay_next))
            // After 5 s autoNext calls playNext, unless stop or a manual move cancels it first.
            ui.postDelayed(autoNext, AUTOPLAY_DELAY_MS)
        }
        val label = findViewById<View>(R.id.endRecommendedLabel)
        label.visibility = View.GONE
        // Related titles load in the background; a failure leaves the label hidden and the list
        // unchanged.
        Threads.bg({ Api.title(t.slug).related }, { related ->
            label.visibility = if (related.isEmpty()) View.GONE else View.VISIBLE
            findViewById<RecyclerView>(R.id.endRecommended).adapter = TileAdapter(related) { jump(it) }
        }, {})
    }

    /** Phone layout: the rest of the queue under the player. */
    private fun showQueue() {
        val list = findViewById<RecyclerView?>(R.id.suggestedList) ?: return
        // The queue items after the current index.
        val rest = PlaybackQueue.items.drop(PlaybackQueue.index + 1)
        findViewById<View>(R.id.upNextLabel).visibility = if (rest.isEmpty()) View.GONE else View.VISIBLE
        list.adapter = TileAdapter(rest) { jump(it) }
    }

    private fun saveWatch() {
        val p = player ?: return
        val t = tile ?: return
        // Both values are sent in whole seconds; an unknown duration (C.TIME_UNSET) is sent as 0.
        val pos = (p.currentPosition / 1000).toInt()
        val dur = if (p.duration == C.TIME_UNSET) 0 else (p.duration / 1000).toInt()
        Threads.bg({ Api.saveWatch(t.id, pos, dur) }, {}, {})
    }

    private fun paintMute() {
        // Applies to whatever player exists; before onStart it only repaints the button.
        player?.volume = if (muted) 0f else 1f
        mute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
        mute.contentDescription = getString(if (muted) R.string.unmute else R.string.mute)
    }

    private fun paintReactions() {
        val t = tile ?: return
        // Set reactions show at full opacity; the others are dimmed to half.
        findViewById<View>(R.id.btnLove).alpha = if (t.loved) 1f else 0.5f
        findViewById<View>(R.id.btnFav).alpha = if (t.favorite) 1f else 0.5f
        findViewById<View>(R.id.btnDevil).alpha = if (t.devil) 1f else 0.5f
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    companion object {
        const val EXTRA_RESUME_MS = "resume_ms"
        private const val AUTOPLAY_DELAY_MS = 5_000L

        fun intent(ctx: Context, resumeMs: Long): Intent =
            Intent(ctx, PlayerActivity::class.java).putExtra(EXTRA_RESUME_MS, resumeMs)
    }
}
