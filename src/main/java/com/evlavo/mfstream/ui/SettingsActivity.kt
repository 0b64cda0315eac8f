/*
 * Shows the signed-in account and lets the user pick the display language, install or open the hub
 * app, and sign out. Managers also get a storage panel that reads and changes server settings.
 * onCreate binds every view, then wires the controls and calls load only when Session.isManager is
 * true. load fetches the settings through Threads.bg, and bind repaints the panel from the result.
 * Each save runs off the main thread and calls load again on success, so the panel always shows
 * the server's state rather than local edits.
 */
package com.evlavo.mfstream.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.evlavo.mfstream.BuildConfig
import com.evlavo.mfstream.MfLocale
import com.evlavo.mfstream.R
import com.evlavo.mfstream.install.HubInstall
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.AppSettings
import com.evlavo.mfstream.net.JsonCache
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.net.Threads

/**
 * Settings: account, sign out, and (managers only) the Media Fusion storage administration.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Set before the settings request and cleared in both callbacks, so a load that arrives while
     * one is in flight is skipped, not queued.
     */
    private var loading = false
    /**
     * These views are assigned in onCreate for every user, but only the manager path reads them.
     */
    private lateinit var storageCard: View
    private lateinit var diskText: TextView
    private lateinit var diskBar: ProgressBar
    private lateinit var pause: SwitchCompat
    private lateinit var floor: EditText
    private lateinit var queueText: TextView
    private lateinit var clearBtn: Button
    private lateinit var status: TextView

    // ── Media Fusion Hub – install or open ──────────────────
    private fun setupHub() {
        val btn = findViewById<Button>(R.id.settingsHubBtn)
        val sub = findViewById<TextView>(R.id.settingsHubSub)
        paintHub(sub, btn, busy = false)
        btn.setOnClickListener {
            // installOrOpen reports progress through the callback, so the button repaints with the
            // working flag as it changes.
            HubInstall.installOrOpen(this) { working -> paintHub(sub, btn, working) }
        }
    }

    /**
     * Busy takes precedence over installed, so the button shows the working label and is disabled
     * until the flag clears. isInstalled is rechecked on every paint, so the subtitle follows the
     * current install state.
     */
    private fun paintHub(sub: TextView, btn: Button, busy: Boolean) {
        val installed = HubInstall.isInstalled(this)
        sub.setText(if (installed) R.string.hub_sub_installed else R.string.hub_sub_install)
        btn.setText(
            when {
                busy -> R.string.hub_working
                installed -> R.string.hub_action_open
                else -> R.string.hub_action_install
            },
        )
        btn.isEnabled = !busy
    }

    // ── Display language (Danish / English / System) ────────────────
    private fun setupLanguage() {
        val cur = MfLocale.current()
        wireLang(R.id.settingsLangDa, "da", cur)
        wireLang(R.id.settingsLangEn, "en", cur)
        wireLang(R.id.settingsLangSystem, MfLocale.SYSTEM, cur)
    }

    /**
     * The tag is compared with MfLocale.current(): if that returns "en", the English button is
     * disabled while Danish and System stay enabled.
     */
    private fun wireLang(id: Int, tag: String, cur: String) {
        val btn = findViewById<Button>(id)
        // The button for the active mode is disabled.
        btn.isEnabled = tag != cur
        btn.setOnClickListener { MfLocale.set(this, tag) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        applySystemBarInsets(findViewById(R.id.settingsRoot))
        findViewById<View>(R.id.settingsBack).setOnClickListener { finish() }

        // A blank or empty session name falls back to the app name.
        findViewById<TextView>(R.id.settingsAccountName).text =
            Session.name.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        findViewById<TextView>(R.id.settingsAccountSub).text =
            getString(
                R.string.settings_account_sub,
                getString(R.string.app_name),
                BuildConfig.VERSION_NAME,
            )
        findViewById<Button>(R.id.settingsLogout).setOnClickListener { logout() }
        setupLanguage()
        setupHub()

        storageCard = findViewById(R.id.settingsStorageCard)
        diskText = findViewById(R.id.settingsDiskText)
        diskBar = findViewById(R.id.settingsDiskBar)
        pause = findViewById(R.id.settingsPause)
        floor = findViewById(R.id.settingsFloor)
        queueText = findViewById(R.id.settingsQueueText)
        clearBtn = findViewById(R.id.settingsClear)
        status = findViewById(R.id.settingsStatus)

        // The storage panel is shown to managers only.
        if (Session.isManager) {
            storageCard.visibility = View.VISIBLE
            wireControls()
            load()
        }
    }

    // Each control saves as soon as it changes.
    private fun wireControls() {
        pause.setOnClickListener { save { Api.setPaused(pause.isChecked) } }
        // Returning true consumes the editor action after the value is committed.
        floor.setOnEditorActionListener { _, _, _ ->
            commitFloor(); floor.clearFocus(); true
        }
        floor.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) commitFloor() }
        clearBtn.setOnClickListener {
            clearBtn.isEnabled = false
            // The button stays disabled until either callback runs, which stops a second clear
            // from starting meanwhile. On success, the cleared count is toasted and the panel
            // reloads.
            Threads.bg({ Api.clearDownloadQueue() }, { cleared ->
                clearBtn.isEnabled = true
                Toast.makeText(this, getString(R.string.settings_cleared, cleared), Toast.LENGTH_SHORT).show()
                load()
            }, { e ->
                clearBtn.isEnabled = true
                toastErr(e)
            })
        }
    }

    private fun commitFloor() {
        // Empty or non-numeric input returns without saving, and so do values below 1, such as "0"
        // or "-5".
        val n = floor.text.toString().trim().toIntOrNull() ?: return
        if (n >= 1) save { Api.setMinFreeGb(n) }
    }

    /**
     * Runs the block in the background, reloads on success and toasts the error string on failure.
     */
    private fun save(block: () -> Unit) = Threads.bg(block, { load() }, { e -> toastErr(e) })

    private fun load() {
        if (loading) return
        loading = true
        Threads.bg({ Api.settings() }, { s ->
            loading = false
            bind(s)
        }, { e ->
            loading = false
            // The error stays visible until bind hides it after the next successful load.
            status.visibility = View.VISIBLE
            status.text = e
        })
    }

    private fun bind(s: AppSettings) {
        status.visibility = View.GONE
        diskText.text = getString(R.string.settings_disk_line, human(s.diskFree), human(s.diskTotal), s.diskPct)
        diskBar.progress = s.diskPct
        pause.isChecked = s.paused
        // Don't clobber a floor value the user is mid-typing.
        if (!floor.hasFocus()) floor.setText(s.minFreeGb.toString())
        // Queued and failed items are counted together, so 3 queued plus 2 failed shows 5, and the
        // clear button appears only when the total is above zero.
        val inflight = s.queued + s.failed
        // gateReason is checked only when gateOk is false, and any other reason falls through to
        // the plain queue text.
        queueText.text = when {
            !s.gateOk && s.gateReason == "low-disk" -> getString(R.string.settings_queue_lowdisk, inflight)
            !s.gateOk && s.gateReason == "paused" -> getString(R.string.settings_queue_paused, inflight)
            else -> getString(R.string.settings_queue, inflight)
        }
        clearBtn.visibility = if (inflight > 0) View.VISIBLE else View.GONE
    }

    private fun logout() {
        Session.clear(this)
        JsonCache.clear()
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to screens
        // from the signed-out session.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    private fun toastErr(e: String) = Toast.makeText(this, e, Toast.LENGTH_SHORT).show()

    /** Human-friendly byte size. */
    private fun human(bytes: Double): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
        var v = bytes
        var i = 0
        // Divides by 1024 until the value is under 1024 or the unit reaches PB. For example, 1536
        // gives "1.5 KB" and 500 gives "500 B". String.format uses the default locale, so the
        // decimal separator can be a comma.
        while (v >= 1024 && i < units.lastIndex) {
            v /= 1024
            i++
        }
        return if (i == 0) "${v.toInt()} ${units[i]}" else String.format("%.1f %s", v, units[i])
    }
}
