/*
 * Catalog shell that hosts CatalogFragment. Each resume re-checks the session and sends the user
 * back to LoginActivity if there is none. Otherwise it runs UpdateChecker.check at most once per
 * interval, tracked by a timestamp in SharedPreferences. The MENU key opens a confirmation whose
 * positive button logs out and returns to login.
 */
package com.evlavo.kanal3

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity

/**
 * Catalog shell. Hosts [CatalogFragment]; the remote MENU key opens a log-out confirmation.
 * At most every 30 minutes it runs the update check for a newer app build.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids stacking a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.browse_container, CatalogFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Without a session, go back to the login screen.
        if (!Kanal3Auth.isLoggedIn(this)) {
            goToLogin()
            return
        }
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, so the first resume always passes the interval test.
        val last = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        if (System.currentTimeMillis() - last >= UPDATE_CHECK_INTERVAL_MS) {
            // The timestamp is written before the check runs. With a check at minute 0, a resume
            // at minute 20 is skipped and one at minute 31 runs.
            prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply()
            UpdateChecker.check(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            AlertDialog.Builder(this)
                .setMessage(R.string.log_out_message)
                .setPositiveButton(R.string.log_out) { _, _ ->
                    Kanal3Auth.logout(this)
                    goToLogin()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // Returning true consumes MENU so the default handling does not also run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing keeps Back on the login screen from returning to this catalog.
        finish()
    }

    companion object {
        private const val PREFS_NAME = "kanal3_prefs"
        private const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        /**
         * 30 minutes in milliseconds, 1,800,000.
         */
        private const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L
    }
}
