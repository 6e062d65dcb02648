/*
 * Maps content types to controller classes from the config's controllers list, builds and inits
 * the ModControllers among them, then opens the start URL. Each opened URL becomes a history entry
 * fetched through WebCache on a new thread; the response is posted to the main handler and shown
 * only if no later load has begun, by reusing or making the controller registered for its content
 * type. Action URLs are answered here for recently viewed pages and the search section, or passed
 * to the current controller. A background update is fetched once and streamed to every registered
 * handler, including ones added after the fetch.
 */
package com.ralnotor.troposphere.core;

import android.net.Uri;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ModController;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Registers the config's controllers by content type, opens URLs as jumps with a history, answers
 * action URLs and runs the background update.
 */
public class NavigationManager {
    /**
     * Prefix of action URLs; these are answered by handleAction and never added to the history.
     */
    public static final String ACTION_SCHEME = "tropo-action://";

    public interface ActionRequestListener {
        void actionFinished(CacheResponse response);
    }

    /**
     * One history page: url starts as requested and handleMetadata replaces it with the page's
     * reported URL; a "url" key in state wins over it when loading; controller is kept only for
     * controllers whose annotation enables caching.
     */
    private static class HistoryEntry {
        String url;
        final JSONObject state = new JSONObject();
        BaseController<?> controller;

        HistoryEntry(String url) {
            this.url = url;
        }
    }

    private final TroposphereActivity activity;
    private final LayoutManager layoutManager;
    /**
     * Content type to controller class; a type registered twice keeps the class registered last.
     */
    private final Map<String, Class<?>> controllerTypes = new HashMap<>();
    private final List<HistoryEntry> history = new ArrayList<>();
    /**
     * Most recent page first, holding each URL at most once.
     */
    private final JSONArray recentlyViewed = new JSONArray();
    private final List<BackgroundUpdateHandler> updateHandlers = new ArrayList<>();
    /**
     * Guarded by the updateHandlers lock; null until the background fetch ends, then the body or
     * an empty array.
     */
    private byte[] lastUpdate;
    private BaseController<?> current;
    /**
     * Bumped by each load; a response is shown only while its own count still equals this.
     */
    private int loadCount;

    public NavigationManager(TroposphereActivity activity) {
        this.activity = activity;
        layoutManager = new LayoutManager(activity);
        WebCache.getInstance().setNavigationManager(this);
    }

    public static boolean isActionUrl(String url) {
        return url != null && url.startsWith(ACTION_SCHEME);
    }

    public TroposphereActivity getActivity() {
        return activity;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Controllers are registered before the start URL is handled because show looks their types
     * up; ModControllers are built and inited here whether or not they carry the annotation.
     */
    public void start() {
        JSONArray controllers = Config.getArray("controllers");
        for (int i = 0; controllers != null && i < controllers.length(); i++) {
            String className = controllers.getJSONObject(i).optString("class_name");
            try {
                Class<?> type = Class.forName(className);
                TroposphereController annotation = type.getAnnotation(TroposphereController.class);
                if (annotation != null) {
                    // An empty mimeType is skipped; every entry of mimeTypes is registered as
                    // well.
                    if (!annotation.mimeType().isEmpty())
                        controllerTypes.put(annotation.mimeType(), type);
                    for (String mimeType : annotation.mimeTypes())
                        controllerTypes.put(mimeType, type);
                }
                if (ModController.class.isAssignableFrom(type)) {
                    ModController<?, ?> controller = (ModController<?, ?>) type.getConstructor(NavigationManager.class).newInstance(this);
                    controller.init();
                }
            } catch (ReflectiveOperationException e) {
                TropoLogger.e("navigation", e, "Unable to load controller %s", className);
            }
        }
        handleUrl(Config.getURL("start_url"));
        String updateUrl = Config.opt("background_update_url");
        if (updateUrl != null)
            runBackgroundUpdate(Utils.getAlternativeResourceUrl(updateUrl));
    }

    public void handleUrl(String url) {
        if (url == null || url.isEmpty())
            return;
        // Action URLs leave the history, the search and the current downloads untouched.
        if (isActionUrl(url)) {
            handleAction(url, null);
            return;
        }
        activity.closeSearch();
        // The page being left stops its resource downloads before the next one loads.
        if (current != null)
            current.cancelDownloadingResources();
        HistoryEntry entry = new HistoryEntry(url);
        history.add(entry);
        load(entry);
    }

    /** Goes back in the history; false when there is no earlier page. */
    public boolean back() {
        // With one entry there is no earlier page, so the caller is told to handle back itself.
        if (history.size() < 2)
            return false;
        // The current page is dropped and the previous entry reloaded, reusing its kept controller
        // when show allows it.
        history.remove(history.size() - 1);
        if (current != null)
            current.cancelDownloadingResources();
        load(history.get(history.size() - 1));
        return true;
    }

    private void load(final HistoryEntry entry) {
        // Example: open A (count 1), then B (count 2) before A arrives; A's post sees 1 != 2 and
        // is dropped, so only B is shown.
        final int count = ++loadCount;
        final String url = entry.state.optString("url", entry.url);
        new Thread(() -> {
            // The blocking fetch runs off the main thread; show runs on the main thread through
            // the handler.
            final CacheResponse response = WebCache.getInstance().get(url);
            TroposphereActivity.handler.post(() -> {
                if (count == loadCount)
                    show(entry, response);
            });
        }).start();
    }

    private void show(HistoryEntry entry, CacheResponse response) {
        Class<?> type = controllerTypes.get(response.getContentType());
        // An error status or an unregistered content type removes the entry, so back will not
        // return to it, and shows e.g. "<url> (404)" while the previous view stays.
        if (response.getStatusCode() >= 400 || type == null) {
            history.remove(entry);
            layoutManager.showHudMessage("Unable to open the page", response.getURL() + " (" + response.getStatusCode() + ")");
            return;
        }
        try {
            BaseController<?> controller = entry.controller;
            // A kept controller is reused only when it has the same class and still has its view;
            // otherwise a new one is built through its NavigationManager constructor.
            if (controller != null && controller.getClass() == type && controller.getView() != null) {
                controller.onUseCachedView();
            } else {
                controller = (BaseController<?>) type.getConstructor(NavigationManager.class).newInstance(this);
            }
            controller.load(response, entry.state);
            TroposphereController annotation = type.getAnnotation(TroposphereController.class);
            // Controllers without cacheEnabled are dropped from the entry and rebuilt on back.
            entry.controller = annotation != null && annotation.cacheEnabled() ? controller : null;
            current = controller;
            layoutManager.showView(controller.getView());
        } catch (ReflectiveOperationException e) {
            // On failure the entry stays in the history and the previous view stays on screen.
            TropoLogger.e("navigation", e, "Unable to make the controller for %s", response.getURL());
        }
    }

    public void handleMetadata(JSONObject meta, String url) {
        // The latest entry takes the reported URL, so back and reload fetch that URL.
        if (!history.isEmpty())
            history.get(history.size() - 1).url = url;
        // Walking backwards lets removals happen without shifting indices still to be checked.
        for (int i = recentlyViewed.length() - 1; i >= 0; i--) {
            if (url.equals(recentlyViewed.getJSONObject(i).optString("url")))
                recentlyViewed.remove(i);
        }
        JSONObject page = new JSONObject();
        page.put("title", meta.optString("title", ""));
        page.put("url", url);
        page.put("category", meta.optString("category", null));
        // Example: with [B, A], viewing A again gives [A, B].
        recentlyViewed.add(0, page);
    }

    public void handleAction(String url, ActionRequestListener listener) {
        Uri uri = Uri.parse(url);
        String module = uri.getHost();
        String action = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        JSONObject params = new JSONObject();
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));

        if ("history".equals(module) && "get_recently_viewed".equals(action)) {
            String category = params.optString("category", null);
            JSONArray pages = new JSONArray();
            for (JSONObject page : recentlyViewed.toJSONList()) {
                // With no category every page matches; with one, pages lacking a category are left
                // out.
                if (category == null || category.equals(page.optString("category", null)))
                    pages.add(page);
            }
            if (listener != null)
                listener.actionFinished(new CacheResponse(url, CacheResponse.OK, "application/json",
                        pages.toString().getBytes(StandardCharsets.UTF_8), null));
        } else if ("actionbar".equals(module) && "set_search_section".equals(action)) {
            activity.setSearchSection(params.optString("section", null));
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else if (current != null) {
            current.handleAction(action, params, null, listener);
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }

    public void addBackgroundUpdateHandler(BackgroundUpdateHandler handler) {
        byte[] update;
        // The same lock as runBackgroundUpdate means a new handler is either in the copied list or
        // sees lastUpdate, so one update is neither missed nor given twice.
        synchronized (updateHandlers) {
            updateHandlers.add(handler);
            update = lastUpdate;
        }
        // A handler registered after the update was fetched still gets it.
        if (update != null)
            new Thread(() -> runUpdate(handler, update)).start();
    }

    private void runBackgroundUpdate(final String url) {
        new Thread(() -> {
            CacheResponse response = WebCache.getInstance().get(url);
            // A failed fetch or empty body becomes an empty array, so lastUpdate is set and
            // handlers still run with it.
            byte[] update = response.getStatusCode() < 400 && response.getData() != null ? response.getData() : new byte[0];
            List<BackgroundUpdateHandler> handlers;
            synchronized (updateHandlers) {
                lastUpdate = update;
                // The copy lets handlers run outside the lock, and registrations during the loop
                // do not disturb it.
                handlers = new ArrayList<>(updateHandlers);
            }
            // Handlers run one after another on this background thread, not the main thread.
            for (BackgroundUpdateHandler handler : handlers)
                runUpdate(handler, update);
        }).start();
    }

    /**
     * Calls start, then handleRecord until readRecord returns null, then end(true); a
     * RuntimeException from the parser or a handler gives end(false), possibly before start was
     * reached.
     */
    private static void runUpdate(BackgroundUpdateHandler handler, byte[] update) {
        try {
            BSONParser parser = new BSONParser(update);
            handler.start(parser.readUpdateState());
            for (BSONParser.BSON record = parser.readRecord(); record != null; record = parser.readRecord())
                handler.handleRecord(record);
            handler.end(true);
        } catch (RuntimeException e) {
            TropoLogger.e("navigation", e, "Unable to read the background update");
            handler.end(false);
        }
    }
}
