/*
 * Checks the update check in one sequence. A second BrowseActivity opened soon after the first
 * sends no second version request, while forceCheck always asks again. What follows depends on
 * T.stub.latestVersionCode. An equal code starts nothing. -1 starts nothing and shows no dialog. A
 * code one above the build's VERSION_CODE starts the installer once package installs are allowed.
 */
package com.evlavo.mfstream

import com.evlavo.mfstream.ui.BrowseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test fun updateCheckThrottledForcedAndInstalled() {
        T.signIn()
        val a = Robolectric.buildActivity(BrowseActivity::class.java).setup().get()
        // Counts the version requests among all logged requests, by prefix.
        val versionAsks = { T.stub.requests.count { it.startsWith("GET /app/version") } }
        T.waitFor("first check") { versionAsks() == 1 }
        Robolectric.buildActivity(BrowseActivity::class.java).setup()
        // A virtual second on the main looper, so a second check, if one were made, would already
        // have been sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(1, versionAsks())                       // not twice within 30 minutes
        UpdateChecker.forceCheck(a)
        T.waitFor("forced") { versionAsks() == 2 }
        assertNull(shadowOf(a).nextStartedActivity)          // equal or older: nothing
        T.stub.latestVersionCode = -1
        UpdateChecker.forceCheck(a)
        T.waitFor("failing") { versionAsks() == 3 }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())
        T.stub.latestVersionCode = BuildConfig.VERSION_CODE + 1
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        UpdateChecker.forceCheck(a)
        T.waitFor("installer") { shadowOf(a).peekNextStartedActivity() != null }
        // installerFile must read back the downloaded body, whose text ends with the announced
        // version code.
        assertEquals("stand-in update apk ${BuildConfig.VERSION_CODE + 1}", installerFile(a))
    }
}
