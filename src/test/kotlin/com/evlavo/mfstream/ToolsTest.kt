/*
 * Tests the manager tool screens and the trash screen under Robolectric. Each test builds an
 * activity, acts on its views by label or id, and checks both the texts on screen and the state
 * read back through Api. Expected outcomes are handed to T.waitFor as a label and a condition
 * rather than asserted at once. noPollAfterLeaving is the shared helper for the lifecycle test: it
 * switches T.stub.mode and compares counts of matching T.stub.requests entries from before and
 * after a screen is left.
 */
package com.evlavo.mfstream

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import android.widget.LinearLayout
import android.widget.CheckBox
import android.widget.EditText
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The manager tools and each tool screen; the trash. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @Before fun signIn() = T.signIn()

    /**
     * Builds the activity from an explicit Intent for cls and runs it through setup. It returns
     * the controller so that a test can later drive pause, stop and destroy itself.
     */
    private fun <A : android.app.Activity> launch(cls: Class<A>) = Robolectric.buildActivity(cls, Intent(T.app, cls)).setup()
    /**
     * For tests that need only the activity and never its lifecycle controller.
     */
    private fun <A : android.app.Activity> open(cls: Class<A>) = launch(cls).get()
    /**
     * Collects the texts under the toolBody view. Tests match them with startsWith or contains, so
     * a line need only begin with or include the expected words.
     */
    private fun body(a: android.app.Activity) = T.texts(a.findViewById(R.id.toolBody))

    @Test fun toolsMenuOpensEachTool() {
        val m = open(ManageActivity::class.java)
        val expect = listOf("Import" to ImportActivity::class.java, "Server downloads" to ServerDownloadsActivity::class.java,
            "Fetch" to FetchActivity::class.java, "Duplicates" to DupesActivity::class.java,
            "Thumbnails" to ThumbnailsActivity::class.java, "Scan" to ScanActivity::class.java)
        // Each label is clicked on the same menu activity, and T.next is given the class expected
        // to open for that label, in the listed order.
        for ((label, cls) in expect) { click(m, label); T.next(m, cls) }
    }

    @Test fun importPollsUntilDoneAndDupesAreReviewed() {
        val a = open(ImportActivity::class.java)
        // The folder listing must report 3 files before Import is clicked.
        T.waitFor("folder") { body(a).any { it.startsWith("3 files in /srv/import") } }
        click(a, "Import")
        // Besides the label, this call passes a lambda that joins the screen texts with every
        // request containing "import". The condition holds once a line starts with "0 files".
        T.waitFor("import done", { body(a) + T.stub.requests.filter { it.contains("import") } }) { body(a).any { it.startsWith("0 files") } }
        // One imported file must have become a title: browsing page 1 for summer-lake finds
        // exactly one.
        assertTrue(Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "summer-lake"), 1).total == 1)
        // The button label carries the count, so exactly one file must have been held back as a
        // duplicate.
        click(a, "Review 1 duplicates")
        val d = T.next(a, DupesActivity::class.java)
        T.waitFor("dupes") { body(d).any { it.contains("Forest Morning") } }
        click(d, "Add anyway")
        // Choosing Add anyway must empty the duplicates list and leave exactly one title that
        // matches forest-morning.
        T.waitFor("added") { Api.dupes().isEmpty() }
        assertEquals(1, Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "forest-morning"), 1).total)
    }

    @Test fun serverDownloadsQueueAndProgress() {
        val a = open(ServerDownloadsActivity::class.java)
        a.findViewById<EditText>(R.id.srvdlUrl).setText("https://videos.example/clips/a.mp4")
        a.findViewById<android.view.View>(R.id.srvdlAdd).performClick()
        // The job is added from the URL field. The list must reach Done, and Api must then report
        // a single job whose status is "done".
        T.waitFor("job done") { T.texts(a.findViewById(R.id.srvdlList)).contains("Done") }
        assertEquals("done", Api.serverDownloads().single().status)
    }

    @Test fun fetchQueuesLinksAndCrawlsAPage() {
        val a = open(FetchActivity::class.java)
        // The test relies on the order of the EditText views under toolBody: the first takes
        // links, the second a page URL to crawl.
        val fields = allViews(a.findViewById(R.id.toolBody)).filterIsInstance<EditText>()
        // Of these four lines, the blank one and "not a link" must be dropped, so exactly two
        // downloads are queued.
        fields[0].setText("https://videos.example/x.mp4\n\nnot a link\nhttps://videos.example/y.mp4")
        click(a, "Download")
        T.waitFor("queued") { Api.serverDownloads().size == 2 }
        fields[1].setText("https://media.example/page/videos")
        click(a, "Scan")
        // Crawling the page must offer two video links, one CheckBox each.
        T.waitFor("crawl") { allViews(a.findViewById(R.id.toolBody)).filterIsInstance<CheckBox>().size == 2 }
        click(a, "Download selected")
        // Downloading the selected links adds both, which takes the job count from 2 to 4.
        T.waitFor("queued crawl") { Api.serverDownloads().size == 4 }
    }

    @Test fun thumbnailsRunWithProgress() {
        val a = open(ThumbnailsActivity::class.java)
        click(a, "Make missing thumbnails")
        // Completion is detected through the text of the latest toast, read via ShadowToast.
        T.waitFor("thumbs done") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Thumbnails done" }
        // The final status line reads 10 of 10 and names title 10 as the last one handled.
        assertEquals("10 of 10 done · title 10", a.findViewById<android.widget.TextView>(R.id.toolStatus).text.toString())
    }

    /** Leaves a screen while its [poll] request waits on a server that is down; once that request has answered,
     *  no other follows. */
    private fun noPollAfterLeaving(poll: String, leave: () -> Unit) {
        // A lambda, so each call recounts the requests whose line starts with the poll prefix at
        // that moment.
        val polls = { T.stub.requests.count { it.startsWith(poll) } }
        T.stub.mode = "down"
        // n is read after the switch to "down", so the wait below ends only once a poll has been
        // sent in that mode.
        val n = polls()
        T.waitFor(poll) { polls() > n }
        // Leaving comes before the mode is restored to "up". Any poll the screen still schedules
        // would then reach a working server and be counted.
        leave()
        T.settle()
        T.stub.mode = "up"
        // after is read once the left screen has settled. Then 5 seconds of virtual time run on
        // the main looper, and the count must not grow.
        val after = polls()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        T.settle()
        // The poll prefix doubles as the assertion message, so a failure names the screen whose
        // polling went on.
        assertEquals(poll, after, polls())
    }

    @Test fun toolScreensStopPollingOnceLeft() {
        // Each screen here is started through launch, so its controller can be driven through
        // pause, stop and destroy by hand.
        val f = launch(FetchActivity::class.java)
        allViews(f.get().findViewById(R.id.toolBody)).filterIsInstance<EditText>()[1].setText("https://media.example/page/videos")
        click(f.get(), "Scan")
        // The screen must be left while the scan is still running; otherwise no poll would be
        // pending.
        T.waitFor("scan running") { f.get().findViewById<TextView>(R.id.toolStatus).text.startsWith("running") }
        noPollAfterLeaving("GET /api/v1/pagescan/") { f.pause().stop().destroy() }
        val i = launch(ImportActivity::class.java)
        T.waitFor("folder") { body(i.get()).any { it.startsWith("3 files") } }
        click(i.get(), "Import")
        // "1 of 3" shows that the import has started but not finished.
        T.waitFor("import running") { i.get().findViewById<TextView>(R.id.toolStatus).text.startsWith("1 of 3") }
        noPollAfterLeaving("GET /api/v1/import/status") { i.pause().stop().destroy() }
        val t = launch(ThumbnailsActivity::class.java)
        click(t.get(), "Make missing thumbnails")
        // The screen's own first progress check may land after the start and count a title, so any count will do.
        T.waitFor("thumbs running") { Regex("^\\d+ of ").containsMatchIn(t.get().findViewById<TextView>(R.id.toolStatus).text) }
        noPollAfterLeaving("GET /api/v1/thumb/progress") { t.pause().stop().destroy() }
        val d = launch(ServerDownloadsActivity::class.java)
        d.get().findViewById<EditText>(R.id.srvdlUrl).setText("https://videos.example/clips/a.mp4")
        d.get().findViewById<android.view.View>(R.id.srvdlAdd).performClick()
        T.waitFor("job running") { T.texts(d.get().findViewById(R.id.srvdlList)).any { it.startsWith("Downloading") } }
        // The trailing space limits the prefix to the plain downloads request and excludes longer
        // paths. This screen is only paused and stopped, not destroyed, so stopping alone must end
        // its polling.
        noPollAfterLeaving("GET /api/v1/downloads ") { d.pause().stop() }
    }

    @Test fun scanActionsChangeTheReport() {
        val a = open(ScanActivity::class.java)
        T.waitFor("report") { body(a).contains("River Run") }
        click(a, "Mark missing")
        // Mark missing must take River Run out of the report.
        T.waitFor("marked") { !body(a).contains("River Run") }
        click(a, "Remove file")
        // Remove file must leave the scan with no orphans.
        T.waitFor("orphan gone") { Api.scan().orphans.isEmpty() }
        click(a, "Free disk space")
        // Free disk space must leave one soft-deleted entry out of the two.
        T.waitFor("softdel freed") { Api.scan().softdel.size == 1 }
    }

    @Test fun trashRestoreDeleteAndEmpty() {
        val a = open(TrashActivity::class.java)
        val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.trashList)
        // The adapter may be null before the first load. ?: 0 keeps the condition false until
        // exactly two rows are bound.
        T.waitFor("trash") { (list.adapter?.itemCount ?: 0) == 2 }
        // rowWith is given the list and a title, and the restore button is clicked inside the row
        // it returns.
        rowWith(list, "Blurry Test").findViewById<android.view.View>(R.id.trashRestore).performClick()
        T.waitFor("restored") { Api.trash().size == 1 }
        assertEquals(1, Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "Blurry"), 1).total)
        // After media 101 is deleted through Api, the trash holds two entries again. A fresh
        // TrashActivity is opened so that its list loads after that change.
        Api.mediaDelete(101)
        T.waitFor("2") { Api.trash().size == 2 }
        val b = open(TrashActivity::class.java)
        val list2 = b.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.trashList)
        T.waitFor("trash reloaded") { (list2.adapter?.itemCount ?: 0) == 2 }
        rowWith(list2, "Forest Morning").findViewById<android.view.View>(R.id.trashDelete).performClick()
        T.waitFor("purged") { Api.trash().size == 1 }
        // Emptying removes the last entry, and after that no browse result matches Forest.
        b.findViewById<android.view.View>(R.id.trashEmpty).performClick()
        T.waitFor("emptied") { Api.trash().isEmpty() }
        assertFalse(Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "Forest"), 1).total > 0)
    }
}
