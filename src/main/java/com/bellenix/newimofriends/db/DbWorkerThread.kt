/*
 * Runs posted Runnables one after another on this thread's own looper.
 */
package com.bellenix.newimofriends.db

import android.os.Handler
import android.os.HandlerThread

class DbWorkerThread(threadName: String) : HandlerThread(threadName) {
    private lateinit var mWorkerHandler: Handler

    override fun onLooperPrepared() {
        super.onLooperPrepared()
        mWorkerHandler = Handler(looper)
    }

    /**
     * Call this only after start() has led to onLooperPrepared; before that the lateinit handler
     * is unset and access throws.
     */
    fun postTask(task: Runnable) {
        mWorkerHandler.post(task)
    }
}
