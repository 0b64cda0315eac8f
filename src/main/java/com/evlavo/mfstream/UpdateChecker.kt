package com.evlavo.mfstream

import android.app.Activity
import android.content.Context
import com.evlavo.mfstream.install.HubInstall
import com.evlavo.mfstream.net.Threads
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's update check: asks the version endpoint for the newest build and, when it is newer
 * than this one, downloads its APK and hands it to the system installer as HubInstall does.
 */
object UpdateChecker {
    private const val PREFS_NAME = "mf_update"
    private const val KEY_LAST_UPDATE_CHECK = "last_update_check"
    private const val UPDATE_CHECK_INTERVAL_MS = 30L * 60L * 1000L
    private const val APK_FILE_NAME = "mfstream-update.apk"

    /** At most every 30 minutes; a missing time reads as 0, so the first call always checks. */
    fun check(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        if (System.currentTimeMillis() - last < UPDATE_CHECK_INTERVAL_MS) return
        // The time is saved before the check runs, so even a failing check waits a full interval.
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply()
        forceCheck(activity)
    }

    /** Check now. A failing server or an equal or older build changes nothing on screen. */
    fun forceCheck(activity: Activity) {
        Threads.bg({ latest() }, { (code, url) ->
            if (code > BuildConfig.VERSION_CODE && url.isNotBlank() && !activity.isFinishing) {
                HubInstall.installApk(activity, url, APK_FILE_NAME) {}
            }
        }, {})
    }

    /** (version code, APK url) of the newest build. */
    private fun latest(): Pair<Int, String> {
        val conn = URL(com.evlavo.kanal3.BuildConfig.VERSION_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        try {
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return j.optInt("version_code") to j.optString("url")
        } finally {
            conn.disconnect()
        }
    }
}
