package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the search providers by type; the activity's search bar drives the last one set.
 */
public class SearchManager {
    private static SearchManager instance;

    private final Map<String, SearchProvider> providers = new HashMap<>();
    private SearchProvider current;

    public interface SearchProvider {
        void textChanged(String text);

        void search(String text);

        void startSearch(ViewGroup parent, Object context, EditText editText);

        void endSearch();

        void setBackground(View background, Drawable drawable);

        void setSection(String section);

        int getImeOptions();

        void setItemBackgroundColor(int color);
    }

    private SearchManager() {}

    public static synchronized SearchManager getInstance() {
        if (instance == null)
            instance = new SearchManager();
        return instance;
    }

    public synchronized void setProvider(String type, SearchProvider provider) {
        if (provider == null) {
            if (providers.remove(type) == current)
                current = null;
            return;
        }
        providers.put(type, provider);
        current = provider;
    }

    public synchronized SearchProvider getProvider() {
        return current;
    }
}
