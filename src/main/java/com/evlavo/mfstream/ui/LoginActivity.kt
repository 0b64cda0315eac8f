/*
 * Signs in with a user name and password. attempt checks the fields, runs the login call in the
 * background, saves the returned session, opens the browse screen and closes itself. A second
 * login for browser sync runs with the same credentials. setBusy disables the button, which stops
 * a click and the keyboard action from sending two logins at once.
 */
package com.evlavo.mfstream.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.R
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.BrowserSync
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads

/** Password login. Stores the session token on success. */
class LoginActivity : AppCompatActivity() {

    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var button: Button
    private lateinit var error: TextView
    private lateinit var spinner: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<View>(android.R.id.content).applySystemBarInsets()

        findViewById<TextView>(R.id.loginBrand).text = getString(R.string.app_name)
        Images.load(findViewById<ImageView>(R.id.loginLogo), "https://media.example/brand/logo", R.mipmap.ic_launcher)

        user = findViewById(R.id.loginUser)
        pass = findViewById(R.id.loginPass)
        button = findViewById(R.id.loginButton)
        error = findViewById(R.id.loginError)
        spinner = findViewById(R.id.loginSpinner)

        button.setOnClickListener { attempt() }
        // The keyboard's done action runs the same attempt. Returning true consumes it, and other
        // actions go on to default handling.
        pass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { attempt(); true } else false
        }
        user.requestFocus()
    }

    private fun attempt() {
        // The keyboard action can still fire while a login runs; only one is sent.
        if (!button.isEnabled) return
        // The user name is trimmed, but the password is sent as typed.
        val u = user.text.toString().trim()
        val p = pass.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            showError(getString(R.string.login_error)); return
        }
        setBusy(true)
        // The browser token is fetched separately after the session login; its failure is ignored.
        Threads.bg({ Api.login(u, p) }, { (token, name) ->
            Session.save(this, token, name)
            // This call starts before finish, so its callback may arrive after this screen has
            // closed. Its error callback does nothing.
            Threads.bg({ BrowserSync.login(u, p) }, { (syncToken, syncName) -> BrowserSync.saveToken(this, syncToken, syncName) }, { })
            startActivity(Intent(this, BrowseActivity::class.java))
            finish()
        }, { msg -> setBusy(false); showError(msg.ifBlank { getString(R.string.login_error) }) })
    }

    private fun setBusy(busy: Boolean) {
        spinner.visibility = if (busy) View.VISIBLE else View.GONE
        button.isEnabled = !busy
    }

    /**
     * Once shown, the error stays visible, and a later failure only replaces its text.
     */
    private fun showError(msg: String) {
        error.text = msg
        error.visibility = View.VISIBLE
    }
}
