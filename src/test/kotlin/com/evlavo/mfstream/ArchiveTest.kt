/*
 * Drives the archive screen end to end under Robolectric. The archive helper signs in, launches
 * the activity and waits until the count label reads "12 titles". Each test then works the screen
 * through its views and checks the results both on screen and through Api calls or Session fields.
 * The first test walks search, filters, sort, paging and layout toggles as one sequence, so each
 * step depends on the filter state the step before it left. The second covers multi-select bulk
 * actions, trash, an upload fed back as a picker result, and navigation. The third checks that a
 * non-manager gets none of those controls.
 */
package com.evlavo.mfstream

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ArchiveFilter
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The archive. */
@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    /**
     * The user defaults to the manager account. No assertion runs until the label shows the full
     * total of 12, so every later count check compares against a loaded baseline.
     */
    private fun archive(user: String = "manager"): ArchiveActivity {
        T.signIn(user)
        val a = Robolectric.buildActivity(ArchiveActivity::class.java, Intent(T.app, ArchiveActivity::class.java)).setup().get()
        T.waitFor("facets and first page") { count(a) == "12 titles" }
        return a
    }
    /**
     * Returns the label text exactly as shown, so checks must match whole strings, including the
     * unpluralised "1 titles".
     */
    private fun count(a: Activity) = a.findViewById<TextView>(R.id.archiveCount).text.toString()
    private fun grid(a: Activity) = a.findViewById<RecyclerView>(R.id.archiveGrid)

    @Test fun searchFiltersSortPagingAndToggles() {
        val a = archive()
        assertEquals(8, grid(a).adapter!!.itemCount)
        // The first page holds 8 of the 12 titles. The grid gets a 1080x500 size and a layout
        // before it scrolls, because a RecyclerView that was never measured lays out no rows and
        // cannot scroll. The scroll is what brings page 2, which raises the item count to 12.
        grid(a).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        grid(a).layout(0, 0, 1080, 500); grid(a).scrollBy(0, 300)
        T.waitFor("page 2") { grid(a).adapter!!.itemCount == 12 }
        val search = a.findViewById<EditText>(R.id.archiveSearch)
        // The query is submitted through the keyboard search action; the expected count of 2
        // applies only after that action.
        search.setText("night"); search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        T.waitFor("search") { count(a) == "2 titles" }
        // Clear must reset both the filters and the search text. The next assertions check that
        // the box is empty and that the clear chip hides once nothing is filtered.
        a.findViewById<View>(R.id.filterClear).performClick()
        T.waitFor("cleared") { count(a) == "12 titles" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.filterClear).visibility)
        assertEquals("", search.text.toString())
        a.findViewById<View>(R.id.filterOrigin).performClick(); clickPopup("Spain")
        T.waitFor("origin") { count(a) == "3 titles" }
        // The origin and action filters combine: 3 titles after origin, then 1 once an action is
        // added.
        a.findViewById<View>(R.id.filterAction).performClick(); clickPopup("cooking")
        T.waitFor("action") { count(a) == "1 titles" }
        a.findViewById<View>(R.id.filterClear).performClick()
        // The month filters only with a year: its chip shows while a year is picked.
        val month = a.findViewById<View>(R.id.filterMonth)
        assertEquals(View.GONE, month.visibility)
        // The month chip stays hidden until a year is picked, which narrows the 12 titles to 2.
        a.findViewById<View>(R.id.filterYear).performClick(); clickPopup("2021")
        T.waitFor("year") { count(a) == "2 titles" }
        // The month label comes from the default locale's DateFormatSymbols, whose list is
        // zero-based, so index 8 is the ninth month in whatever locale the test runs under.
        month.performClick(); clickPopup(java.text.DateFormatSymbols.getInstance().months[8])
        T.waitFor("month") { count(a) == "1 titles" }
        // Choosing "All years" also drops the month: the count returns to 12, and both the month
        // chip and the clear chip hide again.
        a.findViewById<View>(R.id.filterYear).performClick(); clickPopup("All years")
        T.waitFor("all years") { count(a) == "12 titles" }
        assertEquals(View.GONE, month.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.filterClear).visibility)
        // The channel entry shows its title count in parentheses, which matches the 4 results
        // expected.
        a.findViewById<View>(R.id.filterChannel).performClick(); clickPopup("City Lights (4)")
        T.waitFor("channel") { count(a) == "4 titles" }
        a.findViewById<View>(R.id.filterSort).performClick(); clickPopup("Title")
        T.waitFor("sorted") { a.findViewById<Button>(R.id.filterSort).text.toString() == "Sort: Title" }
        // The grid's texts include more than titles, so the check takes the first text that is one
        // of the channel's four titles and expects the alphabetically first one.
        T.waitFor("sorted rows") { T.texts(grid(a)).firstOrNull { it in listOf("Harbour Night", "Market Day", "Old Town Walk", "Rooftops") } == "Harbour Night" }
        // The list toggle sets Session.archiveList and a span of 1. It is toggled back before the
        // size change, so the span of 1 checked afterwards comes from the "Full width" size, not
        // from list mode.
        a.findViewById<View>(R.id.archiveLayoutToggle).performClick()
        assertTrue(Session.archiveList); assertEquals(1, (grid(a).layoutManager as GridLayoutManager).spanCount)
        a.findViewById<View>(R.id.archiveLayoutToggle).performClick()
        a.findViewById<View>(R.id.archiveSizeToggle).performClick(); clickPopup("Full width")
        assertEquals("full", Session.tileSize); assertEquals(1, (grid(a).layoutManager as GridLayoutManager).spanCount)
    }

    @Test fun bulkActionsUploadTrashAndTools() {
        val a = archive()
        // A long click starts selection and a plain click then adds a second row, which gives "2
        // selected".
        rowWith(grid(a), "Pasta Night").performLongClick()
        rowWith(grid(a), "Rooftops").performClick()
        assertEquals("2 selected", a.findViewById<TextView>(R.id.bulkCount).text.toString())
        a.findViewById<View>(R.id.bulkActions).performClick(); clickPopup("Set origin")
        val dialog = dialog()
        // The first EditText in the dialog's view tree is filled as the origin value.
        allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Iceland")
        confirm()
        // The edit is confirmed on the server, where both selected titles now report the new
        // origin, and the bulk bar must be hidden once the action completes.
        T.waitFor("bulk done") { Api.browse(ArchiveFilter(origin = "Iceland"), 1).total == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.bulkBar).visibility)
        // waitRow is used here because the grid reloads after the bulk edit.
        waitRow(grid(a), "Market Day").performLongClick()
        a.findViewById<View>(R.id.bulkActions).performClick(); clickPopup("Move to trash")
        T.waitFor("trashed") { Api.trash().any { it.title == "Market Day" } }
        // Upload through the system picker.
        val file = java.io.File(T.app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        a.findViewById<View>(R.id.filterUpload).performClick()
        // The activity's picker launch is read from the shadow, and a result carrying the file's
        // URI is handed back to it.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        T.waitFor("uploaded") { Api.browse(ArchiveFilter(q = "clip"), 1).total == 1 }
        // Uploading the same bytes again under the same name through Api returns "duplicate".
        assertEquals("duplicate", file.inputStream().use { Api.mediaUpload("clip.mp4", "video/mp4", it) })
        a.findViewById<View>(R.id.filterTrash).performClick(); T.next(a, TrashActivity::class.java)
        a.findViewById<View>(R.id.filterTools).performClick(); T.next(a, ManageActivity::class.java)
    }

    @Test fun plainUserSeesNoManagerControls() {
        val a = archive("viewer")
        for (id in listOf(R.id.filterUpload, R.id.filterTools, R.id.filterTrash))
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
        // performLongClick returns false when no listener consumes the press, so a viewer cannot
        // start a selection and the bulk bar stays gone.
        assertTrue(!rowWith(grid(a), "Market Day").performLongClick())
        assertEquals(View.GONE, a.findViewById<View>(R.id.bulkBar).visibility)
    }
}
