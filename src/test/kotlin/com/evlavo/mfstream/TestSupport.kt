package com.evlavo.mfstream

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.evlavo.mfstream.net.Api
import com.evlavo.mfstream.net.JsonCache
import com.evlavo.mfstream.net.Session
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Test helpers: the stand-in server, sign-in, waiting for Threads.bg work, following intents. */
object T {
    val stub: StubServer get() = StubServer.start()
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Signs in through the program's own Api and Session, as LoginActivity does. */
    fun signIn(user: String = "manager", fresh: Boolean = true) {
        if (fresh) { settle(); StubServer.reset() }
        online()
        JsonCache.attach(app)
        val (token, name) = Api.login(user, "$user-pass")
        Session.save(app, token, name)
        Session.isManager = user == "manager"
    }

    /** Lets Threads.bg work that is running end and answer its screens: before a sign-in, a late 401 from an
     *  earlier test's screen would otherwise sign out the session that this test makes. */
    fun settle() {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keys.any { it.name.matches(Regex("Thread-\\d+")) }) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The device is on a connected, validated network, as a signed-in device is. */
    fun online() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
            android.net.NetworkInfo.State.CONNECTED))
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Idles the main looper until [cond] holds (bounded: 15 s). */
    fun waitFor(what: String = "condition", show: () -> Any? = { null }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Advancing the clock lets the screens' delayed polls run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what ${show() ?: ""}")
            Thread.sleep(5)
        }
    }

    /** Launches the activity that [from] started last, as Android would. */
    fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        assertTrue("started ${intent.component?.className}", intent.component?.className == cls.name)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Every visible text under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(a: Activity, text: String) = texts(a.window.decorView).any { it.contains(text) }
}

/** The popup the screen showed last (PopupMenu and AppCompat's menus are PopupWindows): its rows. */
fun popupRows(): List<android.widget.TextView> {
    val pw = shadowOf(T.app).latestPopupWindow ?: throw AssertionError("no popup")
    val list = allViews(pw.contentView).filterIsInstance<android.widget.ListView>().first()
    return (0 until list.adapter.count).map { i ->
        allViews(list.adapter.getView(i, null, list)).filterIsInstance<android.widget.TextView>().first { it.text.isNotEmpty() }
    }
}

/** Clicks the popup row labelled [label]. */
fun clickPopup(label: String) {
    val pw = shadowOf(T.app).latestPopupWindow!!
    val list = allViews(pw.contentView).filterIsInstance<android.widget.ListView>().first()
    val i = popupRows().indexOfFirst { it.text.toString() == label }
    check(i >= 0) { "no popup row $label in ${popupRows().map { it.text }}" }
    list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
}

fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** The child of [rv] whose texts contain [text], after laying it out. */
fun rowWith(rv: androidx.recyclerview.widget.RecyclerView, text: String): View {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 4000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { c -> T.texts(c).any { it == text } }
        ?: throw AssertionError("no row '$text' in ${(0 until rv.childCount).map { T.texts(rv.getChildAt(it)) }}")
}

/** Clicks the view under [a]'s window whose text is exactly [text]. */
fun click(a: android.app.Activity, text: String) {
    val v = allViews(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown && it.isClickable }
        ?: throw AssertionError("no '$text' in ${T.texts(a.window.decorView)}")
    v.performClick()
}

/** Presses the positive button of the dialog shown last. */
fun confirm() {
    val d = dialog()
    val b = if (d is androidx.appcompat.app.AlertDialog) d.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
        else (d as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
    b.performClick()
    // Dialog buttons answer through a posted message.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The dialog shown last. */
fun dialog(): android.app.Dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")

/** Waits until [rv] shows a row with [text], and returns it. */
fun waitRow(rv: androidx.recyclerview.widget.RecyclerView, text: String): View {
    T.waitFor("row '$text'") { runCatching { rowWith(rv, text) }.isSuccess }
    return rowWith(rv, text)
}

/** The file handed to the system installer by the last started activity. */
fun installerFile(a: android.app.Activity): String {
    val i = shadowOf(a).nextStartedActivity ?: throw AssertionError("no installer")
    org.junit.Assert.assertEquals(android.content.Intent.ACTION_VIEW, i.action)
    org.junit.Assert.assertEquals("application/vnd.android.package-archive", i.type)
    return a.contentResolver.openInputStream(i.data!!)!!.use { String(it.readBytes()) }
}
