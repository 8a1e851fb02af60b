/*
 * Runs each submitted Runnable later on the Android main thread by posting it to a Handler on the
 * main Looper, even when execute is called from the main thread.
 */
package com.jalnotro.loveplace.utils

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}
