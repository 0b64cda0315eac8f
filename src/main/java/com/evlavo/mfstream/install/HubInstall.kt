package com.evlavo.mfstream.install

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.evlavo.mfstream.R

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * One-tap install of the hub app: download the APK from a fixed endpoint
 * and hand it to the system installer via FileProvider. Android still shows
 * its package-install confirmation.
 */
object HubInstall {
    const val PACKAGE = "com.evlavo.apps"
    private const val DOWNLOAD_URL = "https://downloads.example/app/apps"
    private const val APK_SUBDIR = "apks"
    private const val APK_FILE_NAME = "mfapps-hub.apk"

    fun isInstalled(context: Context): Boolean =
        try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun open(activity: Activity): Boolean {
        val intent =
            activity.packageManager.getLaunchIntentForPackage(PACKAGE)
                ?: activity.packageManager.getLeanbackLaunchIntentForPackage(PACKAGE)
                ?: return false
        activity.startActivity(intent)
        return true
    }

    /**
     * Open the installed hub, or download and hand off its APK. [onBusy]
     * toggles the caller's "working" UI around the blocking apk GET, which
     * runs on a background thread.
     */
    fun installOrOpen(
        activity: Activity,
        onBusy: (Boolean) -> Unit,
    ) {
        if (isInstalled(activity) && open(activity)) return
        install(activity, onBusy)
    }

    /**
     * One-tap install: fetch the APK off the main thread, then hand it to the
     * system installer via FileProvider.
     */
    fun install(
        activity: Activity,
        onBusy: (Boolean) -> Unit,
    ) = installApk(activity, DOWNLOAD_URL, APK_FILE_NAME, onBusy)

    /**
     * Fetch the APK at [url] into the apks/ folder as [fileName], off the main thread, then hand
     * it to the system installer. Shared with the app's own update check.
     */
    fun installApk(
        activity: Activity,
        url: String,
        fileName: String,
        onBusy: (Boolean) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return
        }
        val dir = File(activity.getExternalFilesDir(null), APK_SUBDIR)
        dir.mkdirs()
        val apk = File(dir, fileName)
        apk.takeIf { it.exists() }?.delete()

        onBusy(true)
        thread(name = "MfHubDownload") {
            var ok = false
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 120000
                conn.requestMethod = "GET"
                try {
                    if (conn.responseCode == 200) {
                        conn.inputStream.use { input -> apk.outputStream().use { out -> input.copyTo(out) } }
                        ok = true
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                ok = false
            }
            activity.runOnUiThread {
                onBusy(false)
                hand(activity, apk, ok)
            }
        }
    }

    private fun hand(
        activity: Activity,
        apk: File,
        ok: Boolean,
    ) {
        if (!ok || !apk.exists() || apk.length() == 0L) {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.hub_failed_title))
                .setMessage(activity.getString(R.string.hub_failed_body))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val authority = "com.evlavo.kanal3.fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, apk)
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        activity.startActivity(intent)
    }
}
