/*
 * Covers the home feed: first and second pages, tile playback, nav routing, the avatar menu and
 * its tile-size choice, logout, and the error and expired-session paths. The home helper signs in,
 * clears Session.isManager, opens BrowseActivity and waits for the first page. The error tests
 * switch the stub's mode or expire its sessions before launching, and check how the screen
 * recovers or signs out.
 */
package com.evlavo.mfstream

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home feed, its nav and avatar menu. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun home(user: String = "manager"): BrowseActivity {
        T.signIn(user)
        // Clearing the flag first means the later assertion that it is true proves the feed set
        // it.
        Session.isManager = false   // the feed's config refresh sets it
        val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.homeGrid)
        T.waitFor("first page") { (grid.adapter?.itemCount ?: 0) > 0 }
        return a
    }

    @Test fun firstPageThenNextOnScroll() {
        val a = home()
        val grid = a.findViewById<RecyclerView>(R.id.homeGrid)
        assertEquals(8, grid.adapter!!.itemCount)
        assertTrue(Session.isManager)
        // Newest added first.
        rowWith(grid, "Northern Lights")
        // Measuring and laying out the grid lets the scroll load the second page, raising the
        // count from 8 to 12.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 500)
        grid.scrollBy(0, 300)
        T.waitFor("second page") { grid.adapter!!.itemCount == 12 }
        // Tapping a tile plays the feed from that tile.
        rowWith(grid, "Northern Lights").performClick()
        T.next(a, PlayerActivity::class.java)
    }

    @Test fun navRoutesEachActionType() {
        val a = home()
        val nav = a.findViewById<RecyclerView>(R.id.navRow)
        T.waitFor("menu") { (nav.adapter?.itemCount ?: 0) > 0 }
        val expect = mapOf("Favourites" to CollectionActivity::class.java, "Stars" to PeopleActivity::class.java,
            "Devils" to CollectionActivity::class.java, "Producers" to PeopleActivity::class.java,
            "Archive" to ArchiveActivity::class.java, "Film rolls" to RollsActivity::class.java,
            "Channels" to ChannelsBrowseActivity::class.java, "Tools" to ManageActivity::class.java,
            "Browser" to BrowserActivity::class.java, "Settings" to SettingsActivity::class.java,
            "About" to BrowserActivity::class.java)
        for ((label, cls) in expect) {
            rowWith(nav, label).performClick()
            val i = shadowOf(a).nextStartedActivity
            // The label is the assertion message, so a failure names the nav entry. About's URL
            // carries the session token as a query value, and Stars opens people with view
            // "superstars".
            assertEquals(label, cls.name, i.component!!.className)
            if (label == "About") assertEquals("https://media.example/page/about?t=" + Session.token, i.getStringExtra("url"))
            if (label == "Stars") assertEquals("superstars", i.getStringExtra("view"))
        }
        // An entry labelled "Hidden" must not appear in the nav.
        assertFalse(T.texts(nav).contains("Hidden"))
    }

    @Test fun avatarMenuSizeAndLogout() {
        val a = home()
        val avatar = a.findViewById<TextView>(R.id.avatar)
        // The avatar shows the manager's initial.
        assertEquals("M", avatar.text.toString())
        avatar.performClick()
        val rows = popupRows().map { it.text.toString() }
        assertTrue(rows.containsAll(listOf("Mona Manager", "Tools", "Browser", "Downloads", "Server downloads", "Tile size", "Log out")))
        clickPopup("Tools"); T.next(a, ManageActivity::class.java)
        // Tile size opens a second popup, and Large sets Session.tileSize to "large".
        avatar.performClick(); clickPopup("Tile size"); clickPopup("Large")
        assertEquals("large", Session.tileSize)
        // Logging out opens the login screen and clears the session.
        avatar.performClick(); clickPopup("Log out")
        T.next(a, LoginActivity::class.java)
        assertFalse(Session.isLoggedIn())
    }

    @Test fun plainUserMenuHasNoManagerEntries() {
        val a = home("viewer")
        a.findViewById<TextView>(R.id.avatar).performClick()
        val rows = popupRows().map { it.text.toString() }
        // A viewer's menu leaves out the manager entries but keeps Downloads.
        assertFalse(rows.contains("Tools")); assertFalse(rows.contains("Server downloads"))
        assertTrue(rows.contains("Downloads"))
    }

    @Test fun errorShowsRetryThatReloads() {
        T.signIn()
        // With garbled responses the error view shows. Retry, pressed after the stub is back up,
        // must reload the 8 items and hide the error.
        T.stub.mode = "garbled"
        val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        val error = a.findViewById<View>(R.id.browseError)
        T.waitFor("error") { error.visibility == View.VISIBLE }
        T.stub.mode = "up"
        a.findViewById<View>(R.id.browseRetry).performClick()
        T.waitFor("feed") { (a.findViewById<RecyclerView>(R.id.homeGrid).adapter?.itemCount ?: 0) == 8 }
        assertEquals(View.GONE, error.visibility)
    }

    @Test fun expiredSessionLogsOut() {
        T.signIn()
        // With the sessions expired, the feed load finishes the activity, opens login and clears
        // the session.
        T.stub.expireSessions()
        val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        T.waitFor("logout") { a.isFinishing }
        T.next(a, LoginActivity::class.java)
        assertFalse(Session.isLoggedIn())
    }
}
