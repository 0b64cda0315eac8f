/*
 * Renders the app's first real screen for the start command, with Robolectric's native graphics so
 * drawing produces actual pixels. It starts the test server and a connected network, launches
 * MainActivity and follows the chain of started activities until one starts no other. It then
 * idles so first answers arrive. It prints the final activity's class and visible texts and saves
 * its drawn window as a PNG.
 */
package com.evlavo.mfstream

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/**
 * The start command (README): runs the stand-ins, launches MainActivity as the launcher does,
 * follows the activities it opens, prints the screen reached and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test fun start() {
        StubServer.start()
        T.online()
        var activity: android.app.Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            // Each activity is built from the intent its predecessor started and made visible. The
            // loop stops at the first one that starts nothing.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<android.app.Activity>
            activity = Robolectric.buildActivity(cls, next).setup().visible().get()
        }
        // Let the screen's first network answers arrive.
        repeat(30) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
        val root: View = activity.window.decorView
        println("Screen: ${activity.javaClass.name}")
        T.texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        // A window that was never measured has zero size, and createBitmap rejects zero
        // dimensions, so each side is at least 1 pixel.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        // PNG is lossless, so the quality argument has no effect on the output.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${out.absolutePath}")
    }
}
