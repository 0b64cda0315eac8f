/*
 * Exercises offline downloads and tile reactions from the home grid under Robolectric. A download
 * tap makes the app ask Android for StreamDownloadService; driveService plays Android's part by
 * delivering each queued command to one kept service instance. The test then follows the
 * download's state through Downloads.snapshot, the grid's badge, the Downloads screen and
 * cache-only playback, and finally removal. The reactions test clicks each toggle and a rating
 * popup, then reads the title back through Api.browse.
 */
package com.evlavo.mfstream

import android.content.Intent
import android.widget.TextView
import androidx.media3.exoplayer.offline.Download
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.offline.Downloads
import com.evlavo.mfstream.offline.StreamDownloadService
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Offline download of a tile, the Downloads screen, offline playback, removal; tile reactions. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * Kept between calls, so a later command such as removal reaches the already created service
     * instead of a second one.
     */
    private var service: org.robolectric.android.controller.ServiceController<StreamDownloadService>? = null

    /** Android starts the service the app asked for, or hands the command to the running one. */
    private fun driveService() {
        // Takes the next service intent recorded by the shadow application and requires it to name
        // StreamDownloadService.
        val i = shadowOf(T.app).nextStartedService ?: throw AssertionError("no service started")
        assertEquals(StreamDownloadService::class.java.name, i.component!!.className)
        val s = service ?: Robolectric.buildService(StreamDownloadService::class.java, i).create().also { service = it }
        // Each command is delivered with flags 0 and start id 1.
        s.withIntent(i).startCommand(0, 1)
    }

    @Test fun downloadTilePlayOfflineAndRemove() {
        // The download manager was made in an earlier session; it fetches with this one's token.
        T.signIn(); Downloads.manager(T.app); T.signIn()
        val home = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("feed") { (grid.adapter?.itemCount ?: 0) > 0 }
        // The tile's media URL is the key the download is looked up by.
        val hls = "https://media.example/media/112.mp4"
        rowWith(grid, "Northern Lights").findViewById<TextView>(R.id.icoDownload).performClick()
        driveService()
        T.waitFor("downloaded") { Downloads.snapshot(T.app, hls)?.state == Download.STATE_COMPLETED }
        // Each recorded request line ends with its authorization value after ".mp4 ". The set must
        // hold only the current token, so no media request reused the first session's token.
        assertEquals(setOf("Bearer ${Session.token}"), T.stub.requests.filter { it.contains("/media/112.mp4") }.map { it.substringAfter(".mp4 ") }.toSet())
        // The grid's download icon switches to a check mark once the download completes.
        T.waitFor("badge") { rowWith(grid, "Northern Lights").findViewById<TextView>(R.id.icoDownload).text.toString() == "✓" }
        val dl = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(T.app, DownloadsActivity::class.java)).setup().get()
        val list = dl.findViewById<RecyclerView>(R.id.downloadsGrid)
        T.waitFor("downloads screen") { (list.adapter?.itemCount ?: 0) == 1 }
        // The subtitle counts titles and sums their stored size.
        assertEquals("1 titles · 98 KB", dl.findViewById<TextView>(R.id.downloadsSubtitle).text.toString())
        // Offline playback reads the cache, not the network.
        T.stub.requests.clear()
        // Clearing the request log first means any media request seen below came from this
        // playback.
        rowWith(list, "Northern Lights").performClick()
        val player = T.next(dl, PlayerActivity::class.java)
        // Gives the player two seconds of looper time to open its source.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(T.stub.requests.none { it.contains("/media/112.mp4") })
        player.finish()
        // Tapping ✓ removes it.
        rowWith(grid, "Northern Lights").findViewById<TextView>(R.id.icoDownload).performClick()
        driveService()
        // A removed download has no snapshot left.
        T.waitFor("removed") { Downloads.snapshot(T.app, hls) == null }
    }

    /**
     * Pasta Night gets every toggle clicked once and a 3-star rating picked from the popup. The
     * loop then reads the title back from the server through a search until every reaction shows.
     */
    @Test fun tileReactionsReachTheServer() {
        T.signIn()
        val home = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("feed") { (grid.adapter?.itemCount ?: 0) > 0 }
        val row = rowWith(grid, "Pasta Night")
        for (id in listOf(R.id.icoLoved, R.id.icoFav, R.id.icoHot, R.id.icoDevil, R.id.icoFeatured)) row.findViewById<TextView>(id).performClick()
        row.findViewById<TextView>(R.id.icoRating).performClick(); clickPopup("★ 3")
        T.waitFor("reactions") {
            val t = Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "Pasta"), 1).items.single()
            t.loved && t.favorite && t.hot && t.devil && t.featured && t.rating == 3
        }
        // A loved tile shows the filled heart.
        assertEquals("❤", row.findViewById<TextView>(R.id.icoLoved).text.toString())
    }
}
