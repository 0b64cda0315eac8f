package com.evlavo.mfstream.net

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Фоновая загрузка → результат в главном потоке.
 * onOk/onError вызываются через handler (постятся в главный поток); сам work() — в фоне.
 */
object Threads {
    private val main = Handler(Looper.getMainLooper())

    fun <T> bg(work: () -> T, onOk: (T) -> Unit, onError: (String) -> Unit) {
        // Every call starts its own daemon thread, which will not keep the process alive.
        thread(isDaemon = true) {
            try {
                val r = work()
                main.post { onOk(r) }
            } catch (e: Throwable) {
                ConnLog.note(e)
                val msg = e.message ?: e.javaClass.simpleName
                main.post { onError(msg) }
            }
        }
    }

    /** Выполнить в главном потоке. */
    fun onMain(block: () -> Unit) = main.post { block() }
}
