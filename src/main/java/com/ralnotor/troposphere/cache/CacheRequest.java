package com.ralnotor.troposphere.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An asynchronous request to the WebCache. Its listener gets the answer on the UI thread, unless
 * the request was cancelled before.
 */
public class CacheRequest {

    private final String url;
    private final WebCache.AsyncRequestListener listener;
    /**
     * Keeps headers in insertion order. Guarded by its own lock, because headers are added on the
     * caller's thread and copied on the download thread.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private volatile String tag;
    private volatile boolean allow304;
    private volatile boolean cancelled;

    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /** When set the request always goes to the network; a 304 answers with the cached body. */
    public void setAllow304(boolean allow304) {
        this.allow304 = allow304;
    }

    /** Headers added before the request is started (see WebCache.get) go out with it. */
    public void addRequestHeader(String name, String value) {
        // Null names are dropped; adding the same name again replaces the earlier value.
        if (name == null)
            return;
        synchronized (requestHeaders) {
            requestHeaders.put(name, value);
        }
    }

    /** Hands the request to the cache: WebCache.getInstance().get(this). */
    public CacheRequest execute() {
        return WebCache.getInstance().get(this);
    }

    /** No callback reaches the listener after this. */
    public void cancel() {
        // The flag is checked again before processResponse and before the listener runs, so a
        // callback that is already queued is dropped too.
        cancelled = true;
        WebCache.getInstance().forget(this);
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isAllow304() {
        return allow304;
    }

    WebCache.AsyncRequestListener getListener() {
        return listener;
    }

    Map<String, String> getRequestHeaders() {
        synchronized (requestHeaders) {
            // A copy, so the download can iterate the headers without holding the lock.
            return new LinkedHashMap<>(requestHeaders);
        }
    }

    @Override
    public String toString() {
        return "CacheRequest{" + url + (tag != null ? " tag=" + tag : "") + "}";
    }
}
