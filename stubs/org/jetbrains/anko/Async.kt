// Stand-in for the doAsync and uiThread helpers of the Anko library, which is not served: the
// block runs on a background thread, and uiThread hands its block to the main thread.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(WeakReference(this))
    /**
     * A new daemon thread per call, unlike Anko's shared pool, which also catches the block's
     * exceptions.
     */
    thread(isDaemon = true) { context.task() }
}

/**
 * Runs f on the main thread with the receiver of doAsync, and not at all once that receiver is gone
 * or is an activity that is finishing.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        val receiver = weakRef.get()
        if (receiver != null && !(receiver is Activity && receiver.isFinishing)) f(receiver)
    }
}
