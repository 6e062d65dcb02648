package com.ralnotor.troposphere.cache;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads resources over HTTP and keeps the successful (200) answers in memory, keyed by url.
 *
 * Asynchronous requests start once the caller's current UI-thread task has ended, run on one
 * background thread (which also calls AsyncRequestAdapter.processResponse) and are answered on the
 * UI thread. Action urls (NavigationManager.isActionUrl) go to the NavigationManager instead of
 * the network. Network failures are answered with BAD_REQUEST.
 */
public class WebCache {

    private static final String TAG = "WebCache";
    private static final int NOT_MODIFIED = 304;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static WebCache instance;

    /**
     * Read and written by the download thread and by callers of the blocking get on any thread.
     */
    private final Map<String, CacheResponse> memory = new ConcurrentHashMap<>();
    /**
     * Iterating this set needs its lock, as cancel does.
     */
    private final Set<CacheRequest> activeRequests =
            Collections.synchronizedSet(new LinkedHashSet<CacheRequest>());
    /**
     * A single thread, so downloads, action answers and processResponse calls run one at a time,
     * in order.
     */
    private final ExecutorService downloadThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "WebCache");
        thread.setDaemon(true);
        return thread;
    });
    private volatile NavigationManager navigationManager;

    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        void requestFailed(CacheResponse response);
    }

    /** A listener with empty callbacks; processResponse runs on the download thread. */
    public static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public void requestFinished(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
        }

        public void processResponse(CacheResponse response) {
        }
    }

    public static synchronized WebCache getInstance() {
        if (instance == null)
            instance = new WebCache();
        return instance;
    }

    private WebCache() {
    }

    /** The manager that answers action urls. */
    public void setNavigationManager(NavigationManager manager) {
        navigationManager = manager;
    }

    /**
     * Blocking: the cached response, else downloads it on the calling thread. Never null; a
     * failure gives a response with an error status.
     */
    public CacheResponse get(String url) {
        if (url == null)
            return new CacheResponse(null, CacheResponse.BAD_REQUEST);
        // Only 200 answers are ever stored.
        CacheResponse cached = memory.get(url);
        // A copy, so that callers who change the parsed JSON do not change what later gets see.
        if (cached != null)
            return cached.withUrl(url);
        // The blocking get never runs actions; action urls answer NOT_FOUND here.
        if (NavigationManager.isActionUrl(url))
            return new CacheResponse(url, CacheResponse.NOT_FOUND);
        CacheResponse response = download(url, null);
        if (response.getStatusCode() == CacheResponse.OK)
            memory.put(url, response);
        return response;
    }

    /**
     * Starts the request after the caller's current UI-thread task has ended, so that headers
     * added right after this call go out with it. Returns the request.
     */
    public CacheRequest get(final CacheRequest request) {
        if (request == null)
            return null;
        activeRequests.add(request);
        // Deferred, so a tag, headers or allow304 set right after this call still apply. A request
        // cancelled before start is dropped with no callback.
        mainHandler().post(() -> start(request));
        return request;
    }

    /** Drops the cached response of this url. */
    public void delete(String url) {
        if (url != null)
            memory.remove(url);
    }

    /** Cancels every running or queued request with this tag. */
    public void cancel(String tag) {
        if (tag == null)
            return;
        List<CacheRequest> requests;
        synchronized (activeRequests) {
            requests = new ArrayList<>(activeRequests);
        }
        for (CacheRequest request : requests) {
            if (tag.equals(request.getTag()))
                request.cancel();
        }
    }

    void forget(CacheRequest request) {
        activeRequests.remove(request);
    }

    /**
     * Every such handler posts to the main looper's one queue, so posts still run in order.
     */
    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    // UI thread.
    private void start(final CacheRequest request) {
        if (request.isCancelled()) {
            forget(request);
            return;
        }
        if (NavigationManager.isActionUrl(request.getUrl())) {
            startAction(request);
            return;
        }
        downloadThread.execute(() -> {
            // Checked again because cancel can happen while the request waits behind other
            // downloads.
            if (request.isCancelled()) {
                forget(request);
                return;
            }
            process(request, load(request));
        });
    }

    // Download thread.
    private CacheResponse load(CacheRequest request) {
        String url = request.getUrl();
        if (url == null)
            return new CacheResponse(null, CacheResponse.BAD_REQUEST);
        CacheResponse cached = memory.get(url);
        // With allow304 the network is always asked, even when a cached copy exists. A 304 without
        // a cached entry passes through with no body and still counts as success (below 400).
        if (cached != null && !request.isAllow304())
            return cached.withUrl(url);
        CacheResponse response = download(url, request.getRequestHeaders());
        if (response.getStatusCode() == CacheResponse.OK)
            memory.put(url, response);
        else if (response.getStatusCode() == NOT_MODIFIED && cached != null)
            response = cached.asNotModified(response);
        return response;
    }

    // UI thread.
    private void startAction(final CacheRequest request) {
        final String url = request.getUrl();
        NavigationManager manager = navigationManager;
        if (manager == null) {
            dispatch(request, new CacheResponse(url, CacheResponse.NOT_FOUND));
            return;
        }
        // Atomic because the action's callback may come from any thread, more than once, or after
        // handleAction has thrown.
        final AtomicBoolean answered = new AtomicBoolean();
        try {
            manager.handleAction(url, response -> {
                // Only the first answer counts.
                if (!answered.compareAndSet(false, true))
                    return;
                // A null answer becomes NOT_FOUND; an answer without a url takes the request's
                // url.
                CacheResponse answer = response;
                if (answer == null)
                    answer = new CacheResponse(url, CacheResponse.NOT_FOUND);
                else if (answer.getURL() == null)
                    answer = answer.withUrl(url);
                dispatch(request, answer);
            });
        } catch (RuntimeException e) {
            TropoLogger.e(TAG, e, "action %s failed", url);
            // A throw after the action has already answered does not produce a second answer.
            if (answered.compareAndSet(false, true))
                dispatch(request, new CacheResponse(url, CacheResponse.BAD_REQUEST));
        }
    }

    // Any thread: answers the request as a download would be answered.
    private void dispatch(final CacheRequest request, final CacheResponse response) {
        // Action answers take the same path as downloads: processResponse runs on the download
        // thread, in order with the other downloads.
        downloadThread.execute(() -> process(request, response));
    }

    // Download thread: processResponse here (answers below 400 only), then the result callback on
    // the UI thread.
    private void process(final CacheRequest request, final CacheResponse response) {
        if (request.isCancelled()) {
            forget(request);
            return;
        }
        AsyncRequestListener listener = request.getListener();
        // processResponse runs only for adapters and only below 400. Its exceptions are logged,
        // and the result callback still follows.
        if (listener instanceof AsyncRequestAdapter && response.getStatusCode() < 400) {
            try {
                ((AsyncRequestAdapter) listener).processResponse(response);
            } catch (RuntimeException e) {
                TropoLogger.e(TAG, e, "processResponse failed for %s", request.getUrl());
            }
        }
        mainHandler().post(() -> finish(request, response));
    }

    // UI thread.
    private void finish(CacheRequest request, CacheResponse response) {
        // Forgotten first, so the request leaves the active set even when it was cancelled or has
        // no listener.
        forget(request);
        if (request.isCancelled())
            return;
        AsyncRequestListener listener = request.getListener();
        if (listener == null)
            return;
        // 304 and the other statuses below 400 count as finished.
        if (response.getStatusCode() < 400)
            listener.requestFinished(response);
        else
            listener.requestFailed(response);
    }

    /** Fetches the url with these request headers; never null, failures give BAD_REQUEST. */
    private CacheResponse download(String url, Map<String, String> requestHeaders) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // The connection's own cache is off; the memory map is the only cache.
            connection.setUseCaches(false);
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    if (header.getValue() != null)
                        connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            int status = CacheResponse.OK;
            InputStream in;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                // getResponseCode gives -1 when the answer is not valid HTTP.
                status = http.getResponseCode();
                if (status < 0)
                    return new CacheResponse(url, CacheResponse.BAD_REQUEST);
                in = status >= 400 ? http.getErrorStream() : http.getInputStream();
            } else {
                in = connection.getInputStream();
            }
            byte[] body = in == null ? null : Utils.readDataFromStream(in);

            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // The status line comes under a null key and is skipped. Repeated headers are joined,
            // so values "a" and "b" become "a, b".
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() == null || field.getValue() == null)
                    continue;
                headers.put(field.getKey(), String.join(", ", field.getValue()));
            }
            String contentType = connection.getContentType();
            // Only non-HTTP urls guess a type from the url name.
            if (contentType == null && !(connection instanceof HttpURLConnection))
                contentType = URLConnection.guessContentTypeFromName(url);
            TropoLogger.d(TAG, "%d %s", status, url);
            // Non-200 bodies are returned with their status too; the callers decide whether to
            // store them.
            return new CacheResponse(url, status, contentType, body, headers);
        } catch (IOException | RuntimeException e) {
            TropoLogger.e(TAG, e, "download of %s failed", url);
            return new CacheResponse(url, CacheResponse.BAD_REQUEST);
        } finally {
            // Runs on every path, including the early return for an invalid status.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
