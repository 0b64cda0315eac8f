package com.evlavo.mfstream

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evlavo.mfstream.net.ConnLog
import com.evlavo.mfstream.net.JsonCache
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.ui.BrowseActivity
import com.evlavo.mfstream.ui.LoginActivity

/**
 * Launch gate: prepares logging, cache and session, then hands over to
 * Browse when logged in, otherwise to Login, and finishes itself.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConnLog.init(this)
        JsonCache.attach(this)
        Session.load(this)

        val target = if (Session.isLoggedIn()) BrowseActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        finish()
    }
}
