/*
 * Sign-in screen that skips straight to the catalog when Kanal3Auth already reports a session.
 * Without a session it inflates the form and checks that both fields are filled. It then calls
 * Kanal3Auth.login on a worker thread and posts the result back to the main looper. That post
 * re-enables the button and either opens MainActivity or shows the error text.
 */
package com.evlavo.kanal3

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kotlin.concurrent.thread

/**
 * Sign-in screen. Shown whenever there is no saved session; with one it goes straight
 * on to the catalog.
 */
class LoginActivity : FragmentActivity() {

    private lateinit var usernameField: EditText
    private lateinit var passwordField: EditText
    private lateinit var signInButton: Button
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves the lateinit view fields unset on this path;
        // nothing reads them because the click listener is never attached.
        if (Kanal3Auth.isLoggedIn(this)) {
            openCatalog()
            return
        }
        setContentView(R.layout.activity_login)
        usernameField = findViewById(R.id.username)
        passwordField = findViewById(R.id.password)
        signInButton = findViewById(R.id.sign_in)
        errorView = findViewById(R.id.login_error)
        signInButton.setOnClickListener { attemptLogin() }
        usernameField.requestFocus()
    }

    private fun attemptLogin() {
        // Only the username is trimmed, so "  ann " becomes "ann", while spaces typed in the
        // password are kept.
        val username = usernameField.text.toString().trim()
        val password = passwordField.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_missing))
            return
        }
        setBusy(true)
        // The login call is made synchronously, so it runs on its own thread, and the UI is
        // touched only from the main-looper post below.
        thread(name = "Kanal3Login") {
            val result = Kanal3Auth.login(this, username, password)
            Handler(Looper.getMainLooper()).post {
                // A result that arrives after the activity began finishing is dropped without
                // updating views or navigating.
                if (isFinishing) return@post
                setBusy(false)
                if (result.ok) {
                    openCatalog()
                } else {
                    // A null error message falls back to the generic failure string.
                    showError(result.error ?: getString(R.string.login_failed))
                }
            }
        }
    }

    private fun openCatalog() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun setBusy(busy: Boolean) {
        // Disabling the button while busy stops a second login thread from starting before the
        // first result is posted.
        signInButton.isEnabled = !busy
        signInButton.setText(if (busy) R.string.signing_in else R.string.sign_in)
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }
}
