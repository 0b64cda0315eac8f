/*
 * Edits one media entry from a snapshot of its fields that intent() packs into extras; nothing is
 * fetched on open except the tag vocabulary. Each field saves itself alone, as a one-entry map
 * passed to Api.mediaSave. Each text field keeps its last sent value in its listener's closure, so
 * losing focus with no change sends nothing. The rating, access and featured controls change a
 * local field, redraw their button label, then save. Every network call goes through Threads.bg
 * with a success lambda and an error lambda, and most error lambdas show the message as a toast.
 */
package com.evlavo.mfstream.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.MultiAutoCompleteTextView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Threads
import com.evlavo.mfstream.net.TitleDetail

/**
 * Edit a piece of media. Every field edits in place: text/actions/date save on
 * commit (focus loss), rating/access/featured on change, each through
 * Api.mediaSave.
 *
 * Delete calls Api.mediaDelete and closes the screen. Makethumb calls
 * Api.mediaThumbnail and reports when done.
 */
class MediaEditActivity : AppCompatActivity() {

    /**
     * Extra keys shared by intent() and onCreate; both sides must use the same key for a value to
     * arrive.
     */
    companion object {
        private const val E_ID = "id"
        private const val E_TITLE = "title"
        private const val E_ACTIONS = "actions"       // comma-joined
        private const val E_DESC = "desc"
        private const val E_ORIGIN = "origin"
        private const val E_DIRECTOR = "director"
        private const val E_ACTORS = "actors"         // comma-joined
        private const val E_RELEASED = "released"
        private const val E_RATING = "rating"         // 0 = unrated
        private const val E_ACCESS = "access"         // public | private
        private const val E_FEATURED = "featured"

        /**
         * List fields are flattened to text: categories ["Drama", "War"] become "Drama, War" under
         * E_ACTIONS, which the comma-tokenized actions field then edits.
         */
        fun intent(ctx: Context, d: TitleDetail): Intent =
            Intent(ctx, MediaEditActivity::class.java)
                .putExtra(E_ID, d.id)
                .putExtra(E_TITLE, d.title)
                .putExtra(E_ACTIONS, d.categories.joinToString(", "))
                .putExtra(E_DESC, d.description)
                .putExtra(E_ORIGIN, d.origin)
                .putExtra(E_DIRECTOR, d.director)
                .putExtra(E_ACTORS, d.actors.joinToString(", "))
                .putExtra(E_RELEASED, d.released)
                .putExtra(E_RATING, d.rating)
                .putExtra(E_ACCESS, d.accessLevel)
                .putExtra(E_FEATURED, d.featured)
    }

    /**
     * Local copies of the non-text values. The click handlers change these, and the sync methods
     * read them to label the buttons.
     */
    private var mediaId = 0L
    private var rating = 0
    private var access = "private"
    private var featured = false

    /**
     * Assigned in onCreate before any sync or click can run; reading one earlier throws.
     */
    private lateinit var ratingBtn: Button
    private lateinit var accessBtn: Button
    private lateinit var featuredBtn: Button
    private lateinit var saved: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_edit)
        applySystemBarInsets(findViewById<View>(R.id.meRoot))

        findViewById<View>(R.id.meBack).setOnClickListener { finish() }
        saved = findViewById(R.id.meSaved)
        mediaId = intent.getLongExtra(E_ID, 0L)
        // A missing id reads as 0, so the screen closes before any field is bound. The return
        // keeps the rest of setup, and so any save, from running without a valid id.
        if (mediaId <= 0L) { finish(); return }

        rating = intent.getIntExtra(E_RATING, 0)
        // A blank or absent access level becomes "private": "" turns into null through ifBlank,
        // then the elvis operator picks the default.
        access = intent.getStringExtra(E_ACCESS)?.ifBlank { null } ?: "private"
        featured = intent.getBooleanExtra(E_FEATURED, false)

        // Text fields: seeded from the intent, saved on focus loss when changed.
        bindField(R.id.meTitle, E_TITLE, "title")
        // The actions field gets its own binder because it also needs a tokenizer and autocomplete
        // suggestions.
        bindActionsField()
        bindField(R.id.meDescription, E_DESC, "description")
        bindField(R.id.meOrigin, E_ORIGIN, "origin")
        bindField(R.id.meDirector, E_DIRECTOR, "director")
        bindField(R.id.meActors, E_ACTORS, "actors")
        bindField(R.id.meReleased, E_RELEASED, "released")

        ratingBtn = findViewById(R.id.meRating)
        accessBtn = findViewById(R.id.meAccess)
        featuredBtn = findViewById(R.id.meFeatured)
        // Runs only after the three button references above are set, because the sync methods
        // write to them.
        syncRating(); syncAccess(); syncFeatured()

        ratingBtn.setOnClickListener { showRatingMenu() }
        accessBtn.setOnClickListener {
            // Anything other than "public" counts as private, so an unexpected stored value flips
            // to "public" on the first tap.
            access = if (access == "public") "private" else "public"
            syncAccess(); save("access_level", access)
        }
        featuredBtn.setOnClickListener {
            featured = !featured
            // save takes only strings, so the boolean is sent as "1" or "0".
            syncFeatured(); save("featured", if (featured) "1" else "0")
        }
        findViewById<Button>(R.id.meThumb).setOnClickListener { makeThumb() }
        findViewById<Button>(R.id.meDelete).setOnClickListener { delete() }
    }

    /** A plain text field: saves its current value (form-key [key]) on focus loss. */
    private fun bindField(viewId: Int, extra: String, key: String) {
        val et = findViewById<EditText>(viewId)
        val initial = intent.getStringExtra(extra) ?: ""
        et.setText(initial)
        // last is captured separately for each field. It is updated before the save starts, so a
        // save that fails is not sent again on a later focus loss unless the text changes again.
        var last = initial
        et.setOnFocusChangeListener { _, has ->
            if (!has) {
                val now = et.text.toString()
                if (now != last) { last = now; save(key, now) }
            }
        }
    }

    /** The comma-list tag field: autocomplete from Api.actions(), save on focus loss. */
    private fun bindActionsField() {
        val et = findViewById<MultiAutoCompleteTextView>(R.id.meActions)
        val initial = intent.getStringExtra(E_ACTIONS) ?: ""
        et.setText(initial)
        // With the comma tokenizer, a picked suggestion replaces only the text after the last
        // comma, so earlier tags stay in place.
        et.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        var last = initial
        et.setOnFocusChangeListener { _, has ->
            if (!has) {
                val now = et.text.toString()
                if (now != last) { last = now; save("actions", now) }
            }
        }
        // The vocabulary loads in the background. Its error lambda is empty, so if the load fails
        // the field still works, just without suggestions.
        Threads.bg({ Api.actions() }, { vocab ->
            et.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, vocab))
        }, {})
    }

    /** Rating: none / 1..10. */
    private fun showRatingMenu() {
        val menu = PopupMenu(this, ratingBtn)
        menu.menu.add(0, 0, 0, getString(R.string.me_rating_none))
        // Each menu item's id is its rating number. The "none" item has id 0, which matches the
        // rule that 0 means unrated; the order argument n lists the items in ascending order.
        for (n in 1..10) menu.menu.add(0, n, n, "$n/10")
        menu.setOnMenuItemClickListener { item ->
            rating = item.itemId
            syncRating()
            save("rating", rating.toString())
            true
        }
        menu.show()
    }

    private fun syncRating() {
        // Any value outside 1..10, including 0, is labelled as no rating.
        ratingBtn.text = if (rating in 1..10) getString(R.string.me_rating_value, rating)
        else getString(R.string.me_rating_none)
    }

    private fun syncAccess() {
        accessBtn.text = getString(if (access == "public") R.string.me_access_public
        else R.string.me_access_private)
    }

    private fun syncFeatured() {
        featuredBtn.text = getString(if (featured) R.string.me_featured_on
        else R.string.me_featured_off)
    }

    /** Background save that flashes the "saved" indicator; errors toast. */
    private fun save(key: String, value: String) {
        // Sends exactly one key, for example {"title": "New name"}. On success the indicator shows
        // at full opacity, waits 900 ms, then fades over 400 ms.
        Threads.bg({ Api.mediaSave(mediaId, mapOf(key to value)) }, {
            saved.alpha = 1f
            saved.animate().alpha(0f).setStartDelay(900).setDuration(400).start()
        }, { msg -> toast(msg) })
    }

    private fun makeThumb() {
        // This toast appears before the request starts, so the user sees feedback while thumbnail
        // creation runs.
        toast(getString(R.string.me_thumb_working))
        Threads.bg({ Api.mediaThumbnail(mediaId) }, { toast(getString(R.string.me_thumb_done)) },
            { msg -> toast(msg) })
    }

    private fun delete() {
        // The screen closes only after a successful delete; on an error it stays open and shows
        // the message.
        Threads.bg({ Api.mediaDelete(mediaId) }, {
            toast(getString(R.string.me_deleted)); finish()
        }, { msg -> toast(msg) })
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
