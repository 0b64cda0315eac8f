/*
 * Checks the launch gate and sign-in by building MainActivity with Robolectric and following the
 * activities it starts. Each test begins with a cleared session, so the gate must route to
 * LoginActivity. login() and type() are the shared steps, and T.next fails unless the activity
 * started last is of the expected class. The first test signs in and then relaunches to prove the
 * saved session skips the login screen. The second checks the local check for an empty field, then
 * the server's rejection.
 */
package com.evlavo.mfstream

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.ui.BrowseActivity
import com.evlavo.mfstream.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The launch gate and sign-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Reading T.stub starts the test server. Clearing the session makes every test start signed
     * out, whatever an earlier test saved.
     */
    @Before fun clean() { T.stub; Session.clear(T.app) }

    /**
     * With no saved session, MainActivity must start LoginActivity, and T.next asserts that.
     */
    private fun login(): LoginActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return T.next(main, LoginActivity::class.java)
    }

    /**
     * Sets both fields before the click, so the activity reads them together when the button is
     * pressed.
     */
    private fun type(a: LoginActivity, user: String, pass: String) {
        a.findViewById<EditText>(R.id.loginUser).setText(user)
        a.findViewById<EditText>(R.id.loginPass).setText(pass)
        a.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test fun signInOpensHomeAndSavedSessionSkipsLogin() {
        val a = login()
        type(a, "viewer", "viewer-pass")
        // The login screen finishes only after a successful sign-in. waitFor advances the main
        // looper 100 ms at a time, so the background answer can arrive.
        T.waitFor("home") { a.isFinishing }
        T.next(a, BrowseActivity::class.java)
        assertEquals("Victor Viewer", Session.name)
        // The browser sync is signed in with the same account.
        T.waitFor("sync token") { com.evlavo.mfstream.net.BrowserSync.token(T.app) != null }
        // A saved session goes straight to the home screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        T.next(main, BrowseActivity::class.java)
    }

    /**
     * An empty password fails at once, with no request. A wrong one goes to the server, which
     * disables the button until the answer arrives.
     */
    @Test fun emptyFieldOrWrongPasswordShowsError() {
        val a = login()
        type(a, "viewer", "")
        val err = a.findViewById<TextView>(R.id.loginError)
        assertEquals(a.getString(R.string.login_error), err.text.toString())
        type(a, "viewer", "nope")
        val button = a.findViewById<Button>(R.id.loginButton)
        // Checked right after the click, before the looper is idled, so the request is still
        // pending.
        assertTrue(!button.isEnabled)
        T.waitFor("error") { button.isEnabled }
        assertEquals("Wrong username or password", err.text.toString())
        assertTrue(!Session.isLoggedIn())
    }
}
