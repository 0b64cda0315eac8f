/*
 * Checks single rules that the screens rely on, mostly by calling the net, offline and ui objects
 * directly rather than through screens. Error tests switch T.stub.mode between "garbled", "bare",
 * "down" and "up", and they restore "up" because the server is shared by every test. Other tests
 * cover query strings, queue index rules, cache key mapping, connection log classification and its
 * 100-line cap, image rebinding, tile column counts, download eligibility, locale codes, session
 * persistence and the browser sync token. Tests that change process-wide state, such as the
 * default locale, put it back at the end.
 */
package com.evlavo.mfstream

import android.net.Uri
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ArchiveFilter
import com.evlavo.mfstream.net.BrowserSync
import com.evlavo.mfstream.net.ConnLog
import com.evlavo.mfstream.net.JsonCache
import com.evlavo.mfstream.net.PlaybackQueue
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Tile
import com.evlavo.mfstream.offline.Downloads
import com.evlavo.mfstream.ui.BrowserActivity
import com.evlavo.mfstream.ui.Images
import com.evlavo.mfstream.ui.TileSizing
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a tile whose id fixes its other text and its media URL, with every other field left
     * empty or zero.
     */
    private fun tile(id: Long) = Tile("s$id", id, "T$id", "", 0.0, "", "https://h/$id.mp4", 0, false, 0)

    @Test fun apiErrorPaths() {
        T.signIn()
        // The server's own error text becomes the exception message.
        assertEquals("No such title", assertThrows(Api.ApiException::class.java) { Api.title("nope") }.message)
        // "garbled" answers with status 200 and an unreadable body, which is reported as "Bad
        // response" with that status.
        T.stub.mode = "garbled"
        assertEquals("Bad response (200)", assertThrows(Api.ApiException::class.java) { Api.settings() }.message)
        assertEquals("Bad response (200)", assertThrows(Api.ApiException::class.java) { Api.react(101, "like") }.message)
        // An error status with no body is an answer too: no retry, no cached copy.
        T.stub.mode = "bare"
        assertEquals("Bad response (503)", assertThrows(Api.ApiException::class.java) { Api.settings() }.message)
        assertEquals("Bad response (503)", assertThrows(Api.ApiException::class.java) { Api.react(101, "like") }.message)
        T.stub.mode = "up"
        // Once the server has dropped the session, the call fails with AuthException instead of
        // ApiException.
        T.stub.expireSessions()
        assertThrows(Api.AuthException::class.java) { Api.config() }
        // The menu turns every failure into an empty menu.
        assertTrue(Api.menu().isEmpty())
    }

    /**
     * With the server "down", settings are fetched at least three times and then served from the
     * copy cached by the first call. trash has no cached copy, so its IOException surfaces.
     */
    @Test fun transportFailuresRetryThenServeTheCache() {
        T.signIn()
        val online = Api.settings()
        T.stub.mode = "down"
        T.stub.requests.clear()
        assertEquals(online, Api.settings())
        assertTrue(T.stub.requests.size >= 3)
        assertThrows(IOException::class.java) { Api.trash() }
        T.stub.mode = "up"
    }

    @Test fun browseQueryBuilding() {
        T.signIn()
        T.stub.requests.clear()
        Api.browse(ArchiveFilter(q = "a b", sort = "", year = 0, month = 3), 2)
        Api.browse(ArchiveFilter(year = 2021, month = 0, channel = "city"), 1)
        Api.browse(ArchiveFilter(year = 2021, month = 9), 1)
        // Read from the expected paths: page comes first, and sort is always sent, even when
        // empty. Spaces in q become "+". Month is sent only together with a nonzero year, so month
        // 3 with year 0 is dropped, and month 0 is never sent.
        assertEquals(listOf("/api/v1/browse?page=2&sort=&q=a+b", "/api/v1/browse?page=1&sort=newest&channel=city&year=2021",
            "/api/v1/browse?page=1&sort=newest&year=2021&month=9"), T.stub.requests.map { it.split(" ")[1] })
    }

    @Test fun playbackQueue() {
        // An index past the end is clamped to the last one: 7 with three tiles gives 2. From there
        // advance still returns the last tile (id 3), and next gives null.
        PlaybackQueue.set(listOf(tile(1), tile(2), tile(3)), 7)
        assertEquals(2, PlaybackQueue.index)
        assertEquals(3L, PlaybackQueue.advance()!!.id)
        assertNull(PlaybackQueue.next())
        PlaybackQueue.jumpTo(tile(1)); assertEquals(0, PlaybackQueue.index)
        // jumpTo a queued tile moves the index to it. jumpTo an unknown tile replaces the queue
        // with that tile alone.
        PlaybackQueue.jumpTo(tile(9)); assertEquals(listOf(9L), PlaybackQueue.items.map { it.id })
        PlaybackQueue.set(emptyList(), 3); assertNull(PlaybackQueue.current())
    }

    @Test fun archiveFilterDefault() {
        // Sort, channel label and a blank query leave a filter at its default. A month or a
        // channel makes it non-default.
        assertTrue(ArchiveFilter(sort = "title", channelLabel = "x", q = "  ").isDefault)
        assertFalse(ArchiveFilter(month = 3).isDefault)
        assertFalse(ArchiveFilter(channel = "city").isDefault)
    }

    @Test fun jsonCacheKeys() {
        JsonCache.attach(T.app)
        JsonCache.put("home?p=2", "{}")
        // Characters outside A-Za-z0-9._- become "_": both keys name one file.
        assertEquals("{}", JsonCache.get("home_p_2"))
        // clear removes the entry under either spelling of the key.
        JsonCache.clear()
        assertNull(JsonCache.get("home?p=2"))
    }

    @Test fun connLogClassification() {
        T.online()
        ConnLog.init(T.app)
        ConnLog.note(java.net.UnknownHostException("media.example"))
        ConnLog.note(java.net.SocketTimeoutException("slow"))
        ConnLog.note(javax.net.ssl.SSLException("bad cert"))
        ConnLog.note(Api.ApiException("Bad gateway (502)"))
        // Five notes give four lines: the "No such title" error is not logged. The 502 status is
        // parsed out of the gateway message.
        ConnLog.note(Api.ApiException("No such title"))
        val lines = File(T.app.filesDir, "mf-conn.log").readLines().map { JSONObject(it) }
        assertEquals(listOf("dns", "timeout", "tls", "http"), lines.map { it.getString("kind") })
        assertEquals(502, lines.last().getInt("status"))
        // After 120 more notes the log is cut back to its newest 100 lines, ending with the last
        // one noted.
        repeat(120) { ConnLog.note(IOException("x$it")) }
        val kept = File(T.app.filesDir, "mf-conn.log").readLines()
        assertEquals(100, kept.size); assertTrue(kept.last().contains("x119"))
    }

    /**
     * Two image views load the same poster. One is then rebound with no URL, as a recycled row
     * would be. The pending load must fill only the other view and leave the rebound one on its
     * placeholder.
     */
    @Test fun imageViewReboundWithNoUrlKeepsThePlaceholder() {
        T.signIn()
        val a = Robolectric.buildActivity(com.evlavo.mfstream.ui.LoginActivity::class.java).setup().get()
        // Both views are given a 90×90 size inside the activity's content view.
        val (recycled, other) = List(2) { android.widget.ImageView(a).also { a.findViewById<android.view.ViewGroup>(android.R.id.content).addView(it, 90, 90) } }
        for (v in listOf(recycled, other)) Images.load(v, "https://media.example/img/poster/101.png", R.drawable.poster_placeholder)
        Images.load(recycled, "", R.drawable.poster_placeholder)
        T.waitFor("poster") { org.robolectric.Shadows.shadowOf(other.drawable).createdFromResId != R.drawable.poster_placeholder }
        assertEquals(R.drawable.poster_placeholder, org.robolectric.Shadows.shadowOf(recycled.drawable).createdFromResId)
    }

    @Test fun tileSizing() {
        // The expected counts: width 1000 in small gives 8 columns, width 100 in small gives 4,
        // and full at 4000 gives 1. An unknown size name behaves as medium for both columns and
        // label.
        assertEquals(8, TileSizing.columns(1000f, "small"))
        assertEquals(4, TileSizing.columns(100f, "small"))
        assertEquals(TileSizing.columns(700f, "medium"), TileSizing.columns(700f, "odd"))
        assertEquals(1, TileSizing.columns(4000f, "full"))
        assertEquals(R.string.ts_medium, TileSizing.labelRes("odd"))
    }

    @Test fun downloadsRules() {
        // Eligibility: an m3u8 path is refused in any letter case, as are a blank string and a URL
        // with no path. An mp4 with a query string is accepted, and its cache key drops the query.
        assertFalse(Downloads.isDownloadable("https://h/live/index.M3U8"))
        assertFalse(Downloads.isDownloadable(" "))
        assertFalse(Downloads.isDownloadable("https://h"))
        assertTrue(Downloads.isDownloadable("https://h/a.mp4?t=1"))
        assertEquals("https://h/a.mp4", Downloads.cacheKey(Uri.parse("https://h/a.mp4?t=1&x=2")))
    }

    @Test fun localeApiCode() {
        // Following the system, the device language decides; anything but Danish is English.
        java.util.Locale.setDefault(java.util.Locale("da", "DK"))
        assertEquals("da", MfLocale.apiCode())
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        assertEquals("en", MfLocale.apiCode())
        // Restores the default locale that the other tests run under.
        java.util.Locale.setDefault(java.util.Locale.US)
    }

    @Test fun sessionLoadSaveClear() {
        Session.save(T.app, "tok", "Ann")
        // setTileSize is persisted. clear keeps the value in memory but removes the stored one, so
        // a later load falls back to medium.
        Session.setTileSize(T.app, "huge")
        Session.load(T.app)
        assertTrue(Session.isLoggedIn()); assertEquals("huge", Session.tileSize)
        Session.clear(T.app)
        assertFalse(Session.isLoggedIn()); assertEquals("huge", Session.tileSize)
        Session.load(T.app); assertEquals("medium", Session.tileSize)
        // A token of only spaces written straight into the session preferences counts as signed
        // out.
        T.app.getSharedPreferences("k3_session", 0).edit().putString("token", "  ").commit()
        Session.load(T.app); assertFalse(Session.isLoggedIn())
    }

    @Test fun browserSyncExpiredTokenIsDropped() {
        T.signIn()
        // A rejected token fails the sync with "expired". A saved one is dropped once
        // BrowserActivity opens and syncs.
        assertEquals("expired", assertThrows(BrowserSync.SyncException::class.java) { BrowserSync.sync(JSONObject(), "bad") }.message)
        BrowserSync.saveToken(T.app, "bad", "Mona")
        Robolectric.buildActivity(BrowserActivity::class.java, BrowserActivity.intent(T.app)).setup()
        T.waitFor("token dropped") { BrowserSync.token(T.app) == null }
    }
}
