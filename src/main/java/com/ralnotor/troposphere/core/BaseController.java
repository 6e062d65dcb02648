/*
 * Base for page controllers. NavigationManager calls load on the UI thread with a response and
 * jump state; load keeps the JSON, metadata and base url, creates the view on the first load only,
 * then calls handleResources. Subclasses register extra downloads with addAsynchronousRequest and
 * start them with downloadAdditionalResources. When every started request has answered,
 * resourcesDownloaded runs and the answered states are dropped. All of these requests carry this
 * controller's tag, so cancelDownloadingResources can cancel them together through WebCache.
 */
package com.ralnotor.troposphere.core;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.samskivert.mustache.Mustache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * Shows one page: NavigationManager hands it the page's response and jump state, the controller
 * makes its view and fills it, and may fetch more resources under tags of its own.
 */
public abstract class BaseController<V extends View> extends Controller {
    public final NavigationManager manager;

    protected V view;
    protected JSONObject mJumpState;
    protected JSONObject mResources;
    protected JSONObject metadata;
    protected String baseUrl;
    protected final LinkedHashMap<String, AsyncState> asyncStates = new LinkedHashMap<>();

    /**
     * The class name plus the identity hash in hex, which tells instances of the same class apart.
     * WebCache.cancel matches requests by this value.
     */
    private final String tag = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));

    public BaseController(NavigationManager manager) {
        super(manager.getActivity());
        this.manager = manager;
    }

    /** Loads a page into this controller; runs on the UI thread. */
    void load(CacheResponse response, JSONObject jumpState) {
        mResources = response.getJSONResources();
        metadata = response.getMetadata();
        baseUrl = response.getURL();
        mJumpState = jumpState;
        // The view is created only on the first load and reused by later loads.
        if (view == null)
            createView();
        // By default this delegates to the no-argument handleResources, so a subclass may override
        // either version.
        handleResources(response);
    }

    V getView() {
        return view;
    }

    protected void createView() {
    }

    protected void onUseCachedView() {
    }

    protected void handleResources(CacheResponse response) {
        handleResources();
    }

    protected void handleResources() {
    }

    public String getAddress(String key) {
        return Config.getPath(getClass().getName(), key);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    public String getTag() {
        return tag;
    }

    protected void addAsynchronousRequest(String url, String tag, Map<String, Object> params) {
        // Re-adding a key cancels the old request if it was started and moves the new state to the
        // end of the insertion order.
        AsyncState old = asyncStates.remove(tag);
        if (old != null && old.request != null)
            old.request.cancel();
        AsyncState state = new AsyncState();
        state.url = url;
        state.params = params;
        asyncStates.put(tag, state);
    }

    protected void downloadAdditionalResources() {
        for (final AsyncState state : new ArrayList<>(asyncStates.values())) {
            // Already-started states are skipped, so calling this again starts only newly added
            // ones.
            if (state.request != null)
                continue;
            state.request = new CacheRequest(state.url, new WebCache.AsyncRequestListener() {
                @Override
                public void requestFinished(CacheResponse response) {
                    answered(state, response);
                }

                @Override
                public void requestFailed(CacheResponse response) {
                    answered(state, response);
                }
            });
            // Uses the controller-wide tag field, not the map key, so that a single cancel by tag
            // reaches every request.
            state.request.setTag(tag);
            state.request.execute();
        }
    }

    // Once every started request has answered, the controller gets them all, then they are dropped.
    private void answered(AsyncState state, CacheResponse response) {
        state.response = response;
        Object value = response.getValue();
        // Falls back to the parsed JSON, an empty object when the body is not JSON, so state.value
        // is never null.
        state.value = value != null ? value : response.getJSONResources();
        // Only states with a started request and no response block. For example, with two started
        // and one answered it returns; the second answer triggers resourcesDownloaded.
        for (AsyncState s : asyncStates.values()) {
            if (s.request != null && s.response == null)
                return;
        }
        resourcesDownloaded();
        // Unstarted states stay registered for the next downloadAdditionalResources.
        asyncStates.values().removeIf(s -> s.response != null);
    }

    public void cancelDownloadingResources() {
        WebCache.getInstance().cancel(tag);
        // Cancelled requests never call back, so their states are removed here; otherwise answered
        // would wait for them forever.
        asyncStates.values().removeIf(s -> s.request != null && s.response == null);
    }

    protected void resourcesDownloaded() {
    }

    protected AsyncState getAsyncState(String tag) {
        return asyncStates.get(tag);
    }

    public String renderTemplate(String mustache, JSONObject data) {
        // A null data object renders as an empty object, and missing keys render as "".
        return Mustache.compiler().defaultValue("").compile(mustache).execute(data == null ? new JSONObject() : data);
    }

    public String getErrorString(CacheResponse response, boolean withUrl) {
        String page = "<html><body><h3>Unable to load this page</h3><p>Status " + response.getStatusCode() + "</p>";
        // The url is shown only when requested and known.
        if (withUrl && response.getURL() != null)
            page += "<p>" + response.getURL() + "</p>";
        return page + "</body></html>";
    }

    protected void post(Runnable runnable) {
        TroposphereActivity.handler.post(runnable);
    }

    public void handleAction(String url, JSONObject params, Object value, NavigationManager.ActionRequestListener listener) {
        // By default every action is answered with NOT_FOUND; subclasses override this to handle
        // their actions.
        Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
    }
}
