package com.ralnotor.troposphere.core;

import android.app.Activity;
import android.view.ContextThemeWrapper;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;

import java.util.Map;

/**
 * A controller is the Context of the views it makes, wrapping the activity, so that a view can cast
 * its Context back to its controller.
 */
public abstract class Controller extends ContextThemeWrapper {

    /** One additional request of a controller and, once it has answered, its response. */
    public static class AsyncState {
        public CacheResponse response;
        public Object value;
        public Map<String, Object> params;
        String url;
        CacheRequest request;
    }

    /**
     * The views a controller makes use the activity's current theme, so they look like the
     * activity's own views.
     */
    protected Controller(Activity activity) {
        super(activity, activity.getTheme());
    }
}
