package com.ralnotor.troposphere.cache

/**
 * Starts a CacheRequest for url; success gets the response when it arrives (status < 400) on the
 * UI thread. Returns the running request.
 */
fun request(url: String, success: (CacheResponse) -> Unit = {}): CacheRequest {
    // Failures (status 400 and above) go to the adapter's empty requestFailed and are dropped.
    val request = CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
        override fun requestFinished(response: CacheResponse) {
            success(response)
        }
    })
    request.execute()
    return request
}
