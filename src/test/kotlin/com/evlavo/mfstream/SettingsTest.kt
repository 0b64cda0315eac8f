/*
 * Exercises SettingsActivity for a manager and for a plain viewer. settings() signs in through
 * T.signIn and opens the screen. The manager test works through the storage panel's pause switch
 * and free-space floor, the language buttons, the hub installer and logout. It checks each change
 * on the server through Api.settings or on the device through MfLocale and the started intents. It
 * resets the language at the end so later tests follow the system again.
 */
package com.evlavo.mfstream

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.Session
import com.evlavo.mfstream.ui.BrowseActivity
import com.evlavo.mfstream.ui.LoginActivity
import com.evlavo.mfstream.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Defaults to the manager, the account that sees the storage panel.
     */
    private fun settings(user: String = "manager"): SettingsActivity {
        T.signIn(user)
        return Robolectric.buildActivity(SettingsActivity::class.java, Intent(T.app, SettingsActivity::class.java)).setup().get()
    }

    @Test fun storagePanelLanguageHubAndLogout() {
        val a = settings()
        // The disk line is filled in later, once the storage figures arrive.
        T.waitFor("disk") { a.findViewById<TextView>(R.id.settingsDiskText).text.contains("free of") }
        a.findViewById<SwitchCompat>(R.id.settingsPause).performClick()
        T.waitFor("paused") { Api.settings().paused }
        val floor = a.findViewById<EditText>(R.id.settingsFloor)
        // The floor is sent only when the field's done action fires, not on every keystroke.
        floor.setText("50"); floor.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        T.waitFor("floor") { Api.settings().minFreeGb == 50 }
        a.findViewById<Button>(R.id.settingsLangDa).performClick()
        assertEquals("da", MfLocale.current())
        // Android 12 and older keep the choice across restarts only through this declaration.
        assertTrue(androidx.appcompat.app.AppLocalesMetadataHolderService.getServiceInfo(a).metaData.getBoolean("autoStoreLocales"))
        // Android applies the app's language to the screens it makes next; Robolectric doesn't, so the test does.
        org.robolectric.RuntimeEnvironment.setQualifiers("+da")
        val da = Robolectric.buildActivity(SettingsActivity::class.java, Intent(T.app, SettingsActivity::class.java)).setup().get()
        assertTrue(T.shows(da, "Lager"))
        // Allowing package installs lets the hub button go on to hand a file to the system
        // installer.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        a.findViewById<Button>(R.id.settingsHubBtn).performClick()
        T.waitFor("hub") { shadowOf(a).peekNextStartedActivity() != null }
        // installerFile reads the content behind the installer intent's data URI, so this checks
        // the exact bytes the hub served.
        assertEquals("stand-in hub apk", installerFile(a))
        a.findViewById<Button>(R.id.settingsLogout).performClick()
        T.next(a, LoginActivity::class.java)
        assertFalse(Session.isLoggedIn())
        // An empty code returns the app to following the device language, as the other tests
        // expect.
        MfLocale.set(a, "")
    }

    @Test fun plainUserHasNoStoragePanel() {
        val a = settings("viewer")
        // A viewer's settings hide the storage card and still show the account's display name.
        assertEquals(View.GONE, a.findViewById<View>(R.id.settingsStorageCard).visibility)
        assertEquals("Victor Viewer", a.findViewById<TextView>(R.id.settingsAccountName).text.toString())
    }
}
