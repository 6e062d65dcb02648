package com.ralnotor.troposphere.utils

import org.jsonmap.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Shared pool for onIO; daemon threads so an idle pool never keeps the process alive.
private val ioExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "tropo-io").apply { isDaemon = true }
}

/**
 * A JSONObject holding the given pairs; null values are kept.
 */
fun json(vararg pairs: Pair<String, Any?>): JSONObject {
    val result = JSONObject()
    for ((key, value) in pairs) {
        result.put(key, value)
    }
    return result
}

/**
 * Runs the block on a background thread.
 */
fun onIO(block: () -> Unit) {
    ioExecutor.execute(block)
}
