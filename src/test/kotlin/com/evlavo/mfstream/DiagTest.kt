/*
 * Tests two offline paths. A failed API call is written as a JSON line to the connection log file,
 * sent as a diagnostic report the next time MainActivity starts, and the file is then emptied. The
 * home feed, after one online load, shows the same 8 items and no error text when the stub is
 * switched to "down".
 */
package com.evlavo.mfstream

import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ConnLog
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.ui.BrowseActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The connection log and its upload; the JSON cache when the server can't be reached. */
@RunWith(RobolectricTestRunner::class)
class DiagTest {
    /**
     * A missing log file counts as no lines, and blank lines are ignored.
     */
    private fun logLines() = File(T.app.filesDir, "mf-conn.log").let { if (it.exists()) it.readLines().filter { l -> l.isNotBlank() } else emptyList() }

    @Test fun failedCallIsLoggedAndUploadedAtNextStart() {
        T.signIn()
        ConnLog.init(T.app)
        T.stub.mode = "down"
        var failed = false
        // failed is set only by the third callback, so the wait passes only when the trash call
        // fails.
        Threads.bg({ Api.trash() }, {}, { failed = true })
        T.waitFor("failure") { failed }
        val line = JSONObject(logLines().single())
        // The entry records the failure kind and the request path without the host.
        assertEquals("connect", line.getString("kind")); assertEquals("/api/v1/trash", line.getString("url"))
        T.stub.mode = "up"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        T.waitFor("upload") { T.stub.diagReports.isNotEmpty() }
        val sent = T.stub.diagReports.single()
        assertEquals("/api/v1/trash", sent.getJSONArray("reports").getJSONObject(0).getString("url"))
        T.waitFor("log emptied") { logLines().isEmpty() }
    }

    @Test fun homeFeedFallsBackToCacheWhenServerIsDown() {
        T.signIn()
        val first = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        // The first online load must show 8 items before the server goes down. The second activity
        // must show the same 8 items and leave the error view empty.
        T.waitFor("online feed") { (first.findViewById<RecyclerView>(R.id.homeGrid).adapter?.itemCount ?: 0) == 8 }
        T.stub.mode = "down"
        val again = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = again.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("cached feed") { (grid.adapter?.itemCount ?: 0) == 8 }
        assertTrue(T.texts(again.findViewById(R.id.browseError)).isEmpty())
        // The stub mode is set back to "up" at the end.
        T.stub.mode = "up"
    }
}
