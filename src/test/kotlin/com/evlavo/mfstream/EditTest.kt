/*
 * Checks the media edit screen. Text fields save when they lose focus, which the test triggers by
 * calling their focus listeners with false. Buttons set the rating, access level, featured flag
 * and thumbnail, and delete the title. Each result is read back through Api or the stub's title
 * data.
 */
package com.evlavo.mfstream

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.ui.MediaEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Media edit. */
@RunWith(RobolectricTestRunner::class)
class EditTest {
    @Test fun fieldsSaveOnFocusLossAndControlsAct() {
        T.signIn()
        val a = Robolectric.buildActivity(MediaEditActivity::class.java, MediaEditActivity.intent(T.app, Api.title("bees"))).setup().get()
        val title = a.findViewById<EditText>(R.id.meTitle)
        assertEquals("Bees", title.text.toString())
        title.setText("Honey Bees")
        // Only focus loss sends a save, so both fields are saved before the search for the new
        // title is checked.
        title.onFocusChangeListener.onFocusChange(title, false)
        val director = a.findViewById<EditText>(R.id.meDirector)
        director.setText("Blue House")
        director.onFocusChangeListener.onFocusChange(director, false)
        T.waitFor("saved") { Api.browse(com.evlavo.mfstream.net.ArchiveFilter(q = "Honey"), 1).total == 1 }
        a.findViewById<Button>(R.id.meRating).performClick(); clickPopup("7/10")
        // A single tap each must leave access at "private" and featured on.
        a.findViewById<Button>(R.id.meAccess).performClick()
        a.findViewById<Button>(R.id.meFeatured).performClick()
        T.waitFor("controls") { Api.title("bees").let { it.rating == 7 && it.accessLevel == "private" && it.featured } }
        assertEquals("Blue House", Api.title("bees").director)
        a.findViewById<Button>(R.id.meThumb).performClick()
        // -2 is the default for a missing key, which keeps an unset thumb_at apart from the stored
        // -1.
        T.waitFor("thumb") { T.stub.titles.first { it.id == 110L }.o.optInt("thumb_at", -2) == -1 }
        a.findViewById<Button>(R.id.meDelete).performClick()
        // Delete finishes the screen and moves title 110 to the trash.
        T.waitFor("deleted") { a.isFinishing }
        assertTrue(Api.trash().any { it.id == 110L })
    }
}
