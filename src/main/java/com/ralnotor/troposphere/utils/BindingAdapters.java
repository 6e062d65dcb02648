package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

public class BindingAdapters {
    private BindingAdapters() {}

    /**
     * Loads the image at url through WebCache into the view.
     *
     * @param hideOnError when true the view is hidden (GONE) if the image can't be loaded;
     *                    otherwise it is left as it is.
     */
    public static void setImageUrl(final ImageView view, String url, final boolean hideOnError) {
        if (url == null) {
            if (hideOnError)
                view.setVisibility(View.GONE);
            return;
        }
        new CacheRequest(url, new WebCache.AsyncRequestListener() {
            @Override
            public void requestFinished(CacheResponse response) {
                Object value = response.getValue();
                if (value instanceof Drawable)
                    view.setImageDrawable((Drawable) value);
                else
                    requestFailed(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                if (hideOnError)
                    view.setVisibility(View.GONE);
            }
        }).execute();
    }
}
