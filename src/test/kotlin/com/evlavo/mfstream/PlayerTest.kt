/*
 * Plays queues of tiles through PlayerActivity under Robolectric, starting from a home-grid tap or
 * from PlaybackQueue set directly. The tests drive playback by advancing the main looper's clock
 * and check the result on screen and in the test server's title records. They cover next, mute,
 * love and poster buttons, the end card with its countdown and related titles, resume points from
 * saved watch progress, and the phone layout's list of the rest of the queue.
 */
package com.evlavo.mfstream

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.ui.BrowseActivity
import com.evlavo.mfstream.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.evlavo.mfstream.net.toTile
import java.time.Duration

/** Playing a queue of tiles from the home grid; the player's controls. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The title view has a different id per layout: playerTitle in one, watchTitle in the phone
     * layout. The nullable lookup lets the first miss fall back to the second.
     */
    private fun title(p: PlayerActivity) = (p.findViewById<TextView?>(R.id.playerTitle) ?: p.findViewById(R.id.watchTitle)).text.toString()

    @Test fun queueFromHomeWithNextMuteReactionsAndPoster() {
        T.signIn()
        val home = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("feed") { (grid.adapter?.itemCount ?: 0) > 0 }
        rowWith(grid, "Bees").performClick()
        val p = T.next(home, PlayerActivity::class.java)
        assertEquals("Bees", title(p))
        // The server logs each request as method, path and authorization value. This waits until
        // the first title's media was fetched with a bearer token.
        T.waitFor("bearer media request") { T.stub.requests.any { it.startsWith("GET /media/110.mp4 Bearer t") } }
        p.findViewById<android.view.View>(R.id.btnNext).performClick()
        // The feed is newest-added first, so Old Town Walk follows Bees.
        assertEquals("Old Town Walk", title(p))
        val mute = p.findViewById<ImageButton>(R.id.btnMute)
        mute.performClick()
        assertEquals(p.getString(R.string.unmute), mute.contentDescription)
        p.findViewById<android.view.View>(R.id.btnLove).performClick()
        p.findViewById<android.view.View>(R.id.btnPoster).performClick()
        // The server's record for title 109 must show it loved and its thumb_at field set to 0; -1
        // means the field is absent.
        T.waitFor("love and poster") { T.stub.titles.first { it.id == 109L }.let { it.loved && it.o.optInt("thumb_at", -1) == 0 } }
    }

    @Test fun playsToTheEndThenTheNextStartsOnItsOwnAtItsResumePoint() {
        T.signIn()
        // Saves 600 s of progress for title 109, the one after Bees. Its later start must resume
        // there, at 600 000 ms or more.
        Api.saveWatch(109, 600, 3600)
        val home = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("feed") { (grid.adapter?.itemCount ?: 0) > 0 }
        rowWith(grid, "Bees").performClick()
        val p = T.next(home, PlayerActivity::class.java)
        val player = p.findViewById<PlayerView>(R.id.playerView).player!!
        T.waitFor("ready") { player.playbackState == Player.STATE_READY }
        // Robolectric's clock drives the player: Bees (388 s) ends once that much of it has passed.
        val end = p.findViewById<View>(R.id.endCard)
        // A wall-clock bound of 30 s. Each pass advances two seconds of player clock and sleeps
        // briefly so the player's own threads can run.
        val limit = System.currentTimeMillis() + 30_000
        while (end.visibility != View.VISIBLE) {
            check(System.currentTimeMillis() < limit) { "no end card at ${player.currentPosition} ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); Thread.sleep(5)
        }
        assertEquals("Up next: Old Town Walk", p.findViewById<Button>(R.id.endNext).text.toString())
        // Five more seconds let the end card's countdown run out and start the next title on its
        // own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("Old Town Walk", title(p))
        assertTrue(p.findViewById<PlayerView>(R.id.playerView).player!!.currentPosition >= 600_000)
        T.waitFor("related") { (p.findViewById<RecyclerView>(R.id.endRecommended).adapter?.itemCount ?: 0) > 0 }
        // Bees' watch progress must be posted with its real length of 388 s.
        T.waitFor("watch post with the real duration") { T.stub.titles.first { it.id == 110L }.watchDur == 388 }
        // Old Town Walk ends too; a related title picked while the countdown runs keeps playing past it.
        val related = p.findViewById<RecyclerView>(R.id.endRecommended)
        val before = related.adapter
        // Jumping to one second before the end reaches the second end card without playing the
        // whole title.
        player.seekTo(player.duration - 1_000)
        T.waitFor("second end card") { end.visibility == View.VISIBLE }
        // The related list gets a new adapter when Old Town Walk's related titles arrive, so
        // identity comparison with the old one detects it. The bound extends the earlier limit by
        // 30 s.
        while (related.adapter === before) {
            check(System.currentTimeMillis() < limit + 30_000) { "no related titles for Old Town Walk" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.endNext).visibility)
        rowWith(p.findViewById(R.id.endRecommended), "Rooftops").performClick()
        // Idling past the countdown shows the picked title is not replaced by the queue's next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("Rooftops", title(p))
    }

    @Test fun phoneLayoutListsTheRestOfTheQueue() {
        T.signIn()
        // With a touchscreen reported, the player uses the phone layout, whose watchScroll is
        // checked below.
        shadowOf(T.app.packageManager).setSystemFeature("android.hardware.touchscreen", true)
        com.evlavo.mfstream.net.PlaybackQueue.set(listOf(Api.title("bees").toTile(), Api.title("rooftops").toTile(), Api.title("soup-season").toTile()), 0)
        val p = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.intent(T.app, 0L)).setup().get()
        assertEquals(android.view.View.VISIBLE, p.findViewById<android.view.View>(R.id.watchScroll).visibility)
        val list = p.findViewById<RecyclerView>(R.id.suggestedList)
        // Three queued tiles with the first playing leave two in the list.
        assertEquals(2, list.adapter!!.itemCount)
        rowWith(list, "Soup Season").performClick()
        assertEquals("Soup Season", title(p))
        // Picking the third tile moves the queue's index to 2.
        assertEquals(2, com.evlavo.mfstream.net.PlaybackQueue.index)
    }
}
