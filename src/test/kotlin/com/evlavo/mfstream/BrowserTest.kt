/*
 * Exercises the in-app browser in one long scenario under Robolectric. The WebView is driven by
 * hand, with page events fired through the shadow's web view client and chrome client. Address
 * input, history, bookmarks with tombstones, link copy, server download, tabs and sync are checked
 * in order on the same activity. Later steps rely on earlier state, such as the page the first
 * finish recorded and the bookmark toggles. A second device's bookmark is sent straight through
 * BrowserSync before the UI sync, so the merge can be checked.
 */
package com.evlavo.mfstream

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.BrowserSync
import com.evlavo.mfstream.ui.BrowserActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-app browser. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Fires only onPageFinished, with no start event or title, which is enough for the history
     * entry checked next.
     */
    private fun finish(a: BrowserActivity, url: String) {
        val web = a.findViewById<android.webkit.WebView>(R.id.browserWeb)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    @Test fun addressTabsBookmarksHistoryDownloadAndSync() {
        T.signIn()
        val a = Robolectric.buildActivity(BrowserActivity::class.java, BrowserActivity.intent(T.app)).setup().get()
        val web = a.findViewById<android.webkit.WebView>(R.id.browserWeb)
        val addr = a.findViewById<EditText>(R.id.browserAddr)
        // An address with no scheme gets an https prefix. Text containing a space becomes a search
        // query, with the space encoded as %20.
        addr.setText("media.example/page/videos"); a.findViewById<Button>(R.id.browserGo).performClick()
        assertEquals("https://media.example/page/videos", shadowOf(web).lastLoadedUrl)
        addr.setText("cat videos"); a.findViewById<Button>(R.id.browserGo).performClick()
        assertEquals("https://www.google.com/search?q=cat%20videos", shadowOf(web).lastLoadedUrl)
        finish(a, "https://media.example/page/videos")
        // Entry 0 of the history is the page just finished.
        assertEquals("https://media.example/page/videos", BrowserSync.history(a).getJSONObject(0).getString("url"))
        // A link handed in is recorded too, and each page under the title it gave.
        val b = Robolectric.buildActivity(BrowserActivity::class.java, BrowserActivity.intent(T.app, "https://media.example/page/a")).setup().get()
        val bw = b.findViewById<android.webkit.WebView>(R.id.browserWeb)
        for ((u, title) in listOf("https://media.example/page/a" to "Page A", "https://media.example/page/b" to "Page B")) {
            shadowOf(bw).webViewClient.onPageStarted(bw, u, null)
            shadowOf(bw).webChromeClient.onReceivedTitle(bw, title)
            shadowOf(bw).webViewClient.onPageFinished(bw, u)
        }
        assertEquals(listOf("Page B", "Page A"), (0..1).map { BrowserSync.history(b).getJSONObject(it).getString("title") })
        // Bookmark, then remove: a tombstone remembers the delete.
        val star = a.findViewById<Button>(R.id.browserStar)
        star.performClick(); assertEquals("★", star.text.toString())
        star.performClick(); assertEquals("☆", star.text.toString())
        assertEquals("https://media.example/page/videos", BrowserSync.tombstones(a).getJSONObject(0).getString("url"))
        star.performClick()
        assertEquals(0, BrowserSync.tombstones(a).length())
        // Long-press on a link copies it.
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
            android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://media.example/media/101.mp4"))
        shadowOf(web as android.view.View).onLongClickListener.onLongClick(web)
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://media.example/media/101.mp4", cm.primaryClip!!.getItemAt(0).text.toString())
        // Server download of the page, with progress until done.
        a.findViewById<Button>(R.id.browserDownload).performClick()
        // singleOrNull means exactly one server download must exist, and it must reach "done".
        T.waitFor("download done") { Api.serverDownloads().singleOrNull()?.status == "done" }
        // Tabs: a new tab from the tab list.
        a.findViewById<Button>(R.id.browserTabs).performClick()
        // Confirming the tab list opens a new blank tab; the second time the list is opened it has
        // 2 entries.
        confirm()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        a.findViewById<Button>(R.id.browserTabs).performClick()
        assertEquals(2, allViews(dialog().window!!.decorView).filterIsInstance<android.widget.ListView>().single().adapter.count)
        dialog().dismiss()
        // Sync: sign in, bookmarks merge with what another device sent.
        BrowserSync.login("manager", "manager-pass").let { (t, _) ->
            BrowserSync.sync(JSONObject().put("app", "kanal3").put("device", "other").put("bookmarks", JSONArray()
                .put(JSONObject().put("url", "https://media.example/page/about").put("title", "About").put("updated", 1L))), t)
        }
        a.findViewById<Button>(R.id.browserSync).performClick()
        val d = dialog()
        val f = allViews(d.window!!.decorView).filterIsInstance<EditText>()
        f[0].setText("manager"); f[1].setText("manager-pass")
        // The password field must mask its input.
        assertTrue(f[1].transformationMethod is android.text.method.PasswordTransformationMethod)
        confirm()
        T.waitFor("synced") { BrowserSync.bookmarks(a).length() == 2 }
        assertTrue(BrowserSync.token(a) != null)
        // A bookmark removed while a sync is on its way stays removed, here and on the server.
        finish(a, "https://media.example/page/videos")
        a.findViewById<Button>(R.id.browserSync).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()
        star.performClick()
        T.waitFor("removal synced") { T.stub.sync.values.single().getJSONArray("bookmarks").length() == 1 && BrowserSync.bookmarks(a).length() == 1 }
    }
}
