/*
 * Checks the title detail screen and the player it launches. Each test signs in first, and the
 * detail helper then signs in with fresh = false. That lets the roll test open the screen as
 * manager and then as viewer while keeping the roll it generated. Screen results are read back
 * through Api, and the player's requests are checked through the stub's request log.
 */
package com.evlavo.mfstream

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Title detail and playing it. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * A non-empty title is the sign that the detail has loaded.
     */
    private fun detail(slug: String, user: String = "manager"): DetailActivity {
        T.signIn(user, fresh = false)
        val a = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(T.app, DetailActivity::class.java).putExtra("slug", slug)).setup().get()
        T.waitFor("detail") { a.findViewById<TextView>(R.id.detailTitle).text.isNotEmpty() }
        return a
    }

    @Test fun reactionsFlagsCommentsRelated() {
        T.signIn()
        val a = detail("winter-coast")
        // The meta line starts with the title's duration.
        assertTrue(a.findViewById<TextView>(R.id.detailMeta).text.startsWith("49:10"))
        val like = a.findViewById<Button>(R.id.detailLike)
        like.performClick()
        T.waitFor("like") { like.text.toString() == "♥ 1" }
        a.findViewById<Button>(R.id.detailFav).performClick()
        a.findViewById<Button>(R.id.detailDevil).performClick()
        T.waitFor("flags") { a.findViewById<View>(R.id.detailDevil).alpha == 1f && a.findViewById<View>(R.id.detailFav).alpha == 1f }
        val input = a.findViewById<EditText>(R.id.detailCommentInput)
        // The padded comment must be stored and shown trimmed to "Cold!".
        input.setText("  Cold!  ")
        a.findViewById<Button>(R.id.detailCommentPost).performClick()
        T.waitFor("comment") { input.text.isEmpty() }
        val box = a.findViewById<LinearLayout>(R.id.detailComments)
        assertTrue(T.texts(box).contains("Cold!"))
        val d = Api.title("winter-coast")
        // The server must hold the like as the user's reaction, both flags, and the trimmed
        // comment as the last one.
        assertEquals("like", d.mine); assertTrue(d.favorite && d.devil); assertEquals("Cold!", d.comments.last().body)
        assertTrue(a.findViewById<RecyclerView>(R.id.relatedList).adapter!!.itemCount > 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.detailEdit).visibility)
        a.findViewById<Button>(R.id.detailEdit).performClick()
        // Edit goes through the archive, which finishes itself and starts the media editor.
        val arch = T.next(a, ArchiveActivity::class.java)
        T.waitFor("editor") { arch.isFinishing }
        T.next(arch, MediaEditActivity::class.java)
    }

    @Test fun filmRollGenerationAndViewerHasNoManagerControls() {
        T.signIn()
        val a = detail("bees")
        // The roll section is hidden until a roll exists, and generating one makes 3 shots.
        assertEquals(View.GONE, a.findViewById<View>(R.id.detailRoll).visibility)
        a.findViewById<Button>(R.id.detailRollGen).performClick()
        T.waitFor("roll made") { Api.title("bees").filmRoll.size == 3 }
        val v = detail("bees", "viewer")
        assertEquals(View.GONE, v.findViewById<View>(R.id.detailEdit).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.detailRollGen).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.detailRoll).visibility)
    }

    @Test fun playResumesAndSavesPosition() {
        T.signIn()
        // A saved position equal to the length (815 of 815) counts as finished, so the button
        // reads Play and the resume extra is 0.
        Api.saveWatch(Api.title("river-run").id, 815, 815)
        val done = detail("river-run").also { it.findViewById<Button>(R.id.detailPlay).performClick() }
        assertEquals(done.getString(R.string.play), done.findViewById<Button>(R.id.detailPlay).text.toString())
        assertEquals(0L, org.robolectric.Shadows.shadowOf(done).nextStartedActivity.getLongExtra(PlayerActivity.EXTRA_RESUME_MS, -1))
        Api.saveWatch(Api.title("river-run").id, 30, 815)
        val a = detail("river-run")
        val play = a.findViewById<Button>(R.id.detailPlay)
        assertEquals(a.getString(R.string.resume), play.text.toString())
        play.performClick()
        val next = org.robolectric.Shadows.shadowOf(a).nextStartedActivity
        // A saved position of 30 of 815 gives Resume and an extra of 30000, the saved seconds
        // times 1000.
        assertEquals(30_000L, next.getLongExtra(PlayerActivity.EXTRA_RESUME_MS, 0))
        val c = Robolectric.buildActivity(PlayerActivity::class.java, next).setup()
        val p = c.get()
        // The title view id depends on the layout, so watchTitle is used when playerTitle is
        // absent.
        assertEquals("River Run", (p.findViewById<TextView?>(R.id.playerTitle) ?: p.findViewById(R.id.watchTitle)).text.toString())
        T.waitFor("media request") { T.stub.requests.any { it.startsWith("GET /media/106.mp4 Bearer ") } }
        // Pausing and stopping the player must post the watch position, which stays at 30.
        c.pause().stop()
        T.waitFor("watch saved") { T.stub.requests.any { it.startsWith("POST /api/v1/watch") } }
        assertEquals(30, Api.title("river-run").watchPosition)
    }
}
