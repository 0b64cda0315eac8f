package com.evlavo.kanal3

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Full screen playback of an HLS URL with ExoPlayer. The session token, when present,
 * is sent as a bearer header.
 */
class PlaybackActivity : FragmentActivity() {

    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)
        playerView = findViewById(R.id.player_view)
    }

    /**
     * The player is built here and released in onStop. Each return to the foreground therefore
     * builds a new player.
     */
    override fun onStart() {
        super.onStart()
        val hls = intent.getStringExtra(EXTRA_HLS)
        // Without a URL there is nothing to play, so the screen closes.
        if (hls.isNullOrEmpty()) {
            finish()
            return
        }

        val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
            // Default request properties go on every request from this factory. With no token,
            // requests carry no Authorization header.
            Kanal3Auth.token(this@PlaybackActivity)?.let { token ->
                setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
            }
        }
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player = exoPlayer
        playerView.player = exoPlayer
        exoPlayer.setMediaItem(MediaItem.fromUri(hls))
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
    }

    override fun onStop() {
        super.onStop()
        // Release the player once the activity is no longer visible.
        playerView.player = null
        player?.release()
        player = null
    }

    companion object {
        const val EXTRA_HLS = "hls"
        const val EXTRA_TITLE = "title"
    }
}
