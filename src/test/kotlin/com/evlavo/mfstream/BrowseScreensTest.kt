/*
 * Covers the browsing screens: film rolls and their shot viewer, the favourites and devils
 * collections, people pages, the channel directory and the channel manager. Every test signs in
 * through @Before and opens its activity straight from its intent. The list helper then waits
 * until the target RecyclerView has at least one item before any row is touched. Changes made in
 * the UI are read back through Api, so each test checks both what the screen shows and what the
 * server stored.
 */
package com.evlavo.mfstream

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.ArchiveFilter
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Film rolls, collections, people, channels. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    @Before fun signIn() = T.signIn()

    /**
     * Builds the activity and runs it to the resumed state through setup(); it does not wait for
     * any data.
     */
    private fun <A : android.app.Activity> open(i: Intent, cls: Class<A>) = Robolectric.buildActivity(cls, i).setup().get()
    /**
     * A missing adapter counts as zero items, so the wait also covers an adapter that is attached
     * only after loading.
     */
    private fun list(a: android.app.Activity, id: Int, what: String): RecyclerView {
        val rv = a.findViewById<RecyclerView>(id)
        T.waitFor(what) { (rv.adapter?.itemCount ?: 0) > 0 }
        return rv
    }

    @Test fun rollsListOpensShotViewerWithReactionsAndComments() {
        val r = open(RollsActivity.intent(T.app, "Rolls"), RollsActivity::class.java)
        val rolls = list(r, R.id.rollsList, "rolls")
        val row = rowWith(rolls, "Harbour Night")
        // Each roll row holds its own strip of shots labelled by timestamp. Tapping "0:10" opens
        // the viewer at that shot, which the counter shows as the second of three.
        val strip = row.findViewById<RecyclerView>(R.id.rollStrip)
        rowWith(strip, "0:10").performClick()
        val f = T.next(r, FilmRollActivity::class.java)
        assertEquals("2 / 3", f.findViewById<TextView>(R.id.rollCounter).text.toString())
        val love = f.findViewById<Button>(R.id.rollLove)
        // The wait requires "Love 0" before the tap, so the click acts on loaded shot state. After
        // the tap, both the count of 1 and full opacity must show.
        T.waitFor("shot state") { love.text.toString() == "Love 0" }
        love.performClick()
        T.waitFor("loved") { love.text.toString() == "Love 1" && love.alpha == 1f }
        val input = f.findViewById<EditText>(R.id.rollCommentInput)
        // A comment of spaces only is posted first and must be dropped: Api later reports exactly
        // one comment on shot (102, 1).
        input.setText("   ")
        f.findViewById<View>(R.id.rollCommentPost).performClick()
        input.setText("Nice frame")
        f.findViewById<View>(R.id.rollCommentPost).performClick()
        T.waitFor("comment") { input.text.isEmpty() }
        assertTrue(T.texts(f.findViewById(R.id.rollComments)).contains("Nice frame"))
        assertEquals(1, Api.shot(102, 1).comments.size)
        // Another shot has its own state.
        f.findViewById<View>(R.id.rollNext).performClick()
        assertEquals("3 / 3", f.findViewById<TextView>(R.id.rollCounter).text.toString())
        T.waitFor("next shot") { love.text.toString() == "Love 0" && T.texts(f.findViewById(R.id.rollComments)).contains("No comments yet") }
        assertEquals(mapOf("love" to 1), Api.shot(102, 1).counts.filterValues { it > 0 })
    }

    @Test fun favouritesAndDevilsCollections() {
        // The flags are set through Api before the screen opens, so the collection must reflect
        // server state, including a person card among the titles.
        Api.favorite(104); Api.devil(110); Api.personFavorite("actor", "ana-berg")
        val fav = open(CollectionActivity.intent(T.app, "favorites", "Favourites"), CollectionActivity::class.java)
        val grid = list(fav, R.id.collGrid, "favourites")
        waitRow(grid, "Winter Coast")
        assertTrue(T.texts(grid).contains("Ana Berg"))
        val dev = open(CollectionActivity.intent(T.app, "devils", "Devils"), CollectionActivity::class.java)
        waitRow(list(dev, R.id.collGrid, "devils"), "Bees")
    }

    @Test fun peopleAndPersonFavouriteDevil() {
        val p = open(PeopleActivity.intent(T.app, "actor", "", "Actors"), PeopleActivity::class.java)
        rowWith(list(p, R.id.peopleGrid, "people"), "Lars Holm").performClick()
        val person = T.next(p, PersonActivity::class.java)
        val grid = list(person, R.id.personGrid, "person")
        T.waitFor("hero") { T.texts(grid).contains("3 videos") }
        // The hero row is found again by its "3 videos" text after each toggle, rather than
        // reusing an older row view.
        rowWith(grid, "3 videos").findViewById<Button>(R.id.personHeroFav).performClick()
        T.waitFor("fav") { T.texts(rowWith(grid, "3 videos")).contains(person.getString(R.string.person_favorite_on)) }
        rowWith(grid, "3 videos").findViewById<Button>(R.id.personHeroDevil).performClick()
        T.waitFor("devil") { rowWith(grid, "3 videos").findViewById<View>(R.id.personHeroDevil).alpha == 1f }
        // The person's favourite and devil flags must both be true on the server after the two
        // taps.
        val page = Api.person("actor", "lars-holm")
        assertTrue(page.person.isFav && page.person.isDevil)
        // The same screen with the producer kind and an empty second argument must list producers
        // instead of actors.
        val prod = open(PeopleActivity.intent(T.app, "producer", "", "Producers"), PeopleActivity::class.java)
        rowWith(list(prod, R.id.peopleGrid, "producers"), "Blue House")
    }

    @Test fun channelsDirectoryOpensArchiveOfChannel() {
        val d = open(ChannelsBrowseActivity.intent(T.app), ChannelsBrowseActivity::class.java)
        // Opening a channel leads to the archive already filtered to it: 3 items, and a chip
        // labelled with the channel.
        rowWith(list(d, R.id.chansGrid, "channels"), "Kitchen Table").performClick()
        val arch = T.next(d, ArchiveActivity::class.java)
        val grid = list(arch, R.id.archiveGrid, "channel archive")
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals("Channel: Kitchen Table", arch.findViewById<Button>(R.id.filterChannel).text.toString())
        d.findViewById<View>(R.id.chansManage).performClick()
        T.next(d, ChannelsActivity::class.java)
    }

    @Test fun channelManagerAddPullEditRemove() {
        val c = open(Intent(T.app, ChannelsActivity::class.java), ChannelsActivity::class.java)
        val rv = list(c, R.id.channelsList, "channels")
        // Adding a channel by URL grows the list from 3 to 4. The new row is then found under the
        // URL's last path segment.
        c.findViewById<EditText>(R.id.channelsAddUrl).setText("https://videos.example/c/birds")
        c.findViewById<View>(R.id.channelsAddBtn).performClick()
        T.waitFor("added") { rv.adapter!!.itemCount == 4 }
        rowWith(rv, "birds").findViewById<View>(R.id.chPull).performClick()
        // A pull is judged complete once the channel's lastCheck is no longer empty.
        T.waitFor("pulled") { Api.channels().first { it.name == "birds" }.lastCheck.isNotEmpty() }
        val edit = rowWith(rv, "birds").findViewById<View>(R.id.chEdit)
        // Visibility and the click are asserted separately, with messages, so a failure shows
        // which of the two steps broke.
        assertTrue("edit shown", edit.isShown)
        assertTrue("edit clicked", edit.performClick())
        val dialog = dialog()
        val fields = allViews(dialog.window!!.decorView).filterIsInstance<EditText>()
        // The first dialog field is the name and the second takes comma-separated actions, which
        // the server holds as a trimmed list.
        fields[0].setText("Birds"); fields[1].setText("wildlife, birds")
        confirm()
        T.waitFor("renamed") { Api.channels().any { it.name == "Birds" && it.actions == listOf("wildlife", "birds") } }
        // runCatching turns a lookup that fails before the list refreshes into a false result
        // instead of an exception.
        T.waitFor("row") { runCatching { rowWith(rv, "Birds") }.isSuccess }
        rowWith(rv, "Birds").findViewById<View>(R.id.chRemove).performClick()
        T.waitFor("removed") { Api.channels().none { it.name == "Birds" } }
    }
}
