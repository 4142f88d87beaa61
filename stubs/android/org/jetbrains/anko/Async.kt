/*
 * Replacement for Anko's doAsync/uiThread (Anko is not served): the block runs on a background
 * thread, and a uiThread block inside it runs on the main thread.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val receiver: T)

private val executor = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return executor.submit<Unit> { context.task() }
}

/**
 * Always true here; Anko returns false, without running f, once its weakly held receiver is
 * collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        mainHandler.post { f(receiver) }
    }
    return true
}
