/*
 * Hosts the app's single screen and its search bar. onCreate builds the views, wires the search
 * listeners, registers for title notifications, creates the NavigationManager and then loads
 * Config on a new thread. firstJump moves back to the UI thread to start navigation and rebuild
 * the options menu. The searchProvider field is the search state: it is non-null only between
 * openSearch and closeSearch, and the text, IME and spinner listeners forward to the provider only
 * while it is set. Back presses close an open search first, then go back through navigation, and
 * only after that fall through to the default behaviour.
 */
package com.ralnotor.troposphere;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The one activity: a content frame for the controllers' views and a search bar over it.
 */
public class TroposphereActivity extends Activity {
    /**
     * Bound to the main looper, so a runnable posted from any thread runs on the UI thread;
     * BaseController.post uses this field.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private static final int MENU_SEARCH = 1;

    private NavigationManager navigationManager;
    private View searchBar;
    private EditText searchText;
    private Spinner searchSection;
    private ViewGroup searchResults;
    private SearchManager.SearchProvider searchProvider;
    private final List<String> sectionIds = new ArrayList<>();
    private String currentSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.troposphere_activity);
        searchBar = findViewById(R.id.search_bar);
        searchText = findViewById(R.id.search_text);
        searchSection = findViewById(R.id.search_section);
        searchResults = findViewById(R.id.search_results);
        // The listeners can be wired before any search opens, because each one does nothing while
        // searchProvider is null.
        setUpSearchBar();
        try {
            // The handler is looked up by name through reflection, so renaming setNavigationTitle
            // makes the lookup fail; that exception is swallowed and titles then silently stop
            // updating.
            NotificationCenter.addObserver(this,
                    getClass().getDeclaredMethod("setNavigationTitle", JSONObject.class), "nav_bar.set_title");
        } catch (NoSuchMethodException ignored) {
        }

        // The manager must exist before the config thread starts, because firstJump dereferences
        // it.
        navigationManager = new NavigationManager(this);
        Config.newInstance(this);
        // Navigation does not start here; it waits for firstJump once loading has finished.
        new Thread(Config::init).start();
    }

    /** Called by Config, from its loader thread, once the config is decoded. */
    public void firstJump() {
        // The body must run on the UI thread. Rebuilding the menu lets onCreateOptionsMenu add the
        // search item if a provider now exists.
        handler.post(() -> {
            navigationManager.start();
            invalidateOptionsMenu();
        });
    }

    private void setNavigationTitle(JSONObject info) {
        // A notification without a title clears the title to "".
        setTitle(info.optString("title", ""));
    }

    @Override
    protected void onDestroy() {
        // Unregisters so that later notifications never reach a destroyed activity.
        NotificationCenter.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open search is closed first. The activity default runs only when
        // navigation has nothing to go back to.
        if (searchProvider != null)
            closeSearch();
        else if (!navigationManager.back())
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NotificationCenter.postNotification("app.orientation_changed");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item depends on a provider existing when the menu is built; firstJump rebuilds the
        // menu after navigation starts.
        if (SearchManager.getInstance().getProvider() != null) {
            menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEARCH) {
            openSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpSearchBar() {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchProvider != null)
                    searchProvider.textChanged(s.toString());
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME action the provider asked for runs a search. Returning false leaves
            // every other action to the system.
            if (searchProvider == null || actionId != searchProvider.getImeOptions())
                return false;
            searchProvider.search(v.getText().toString());
            return true;
        });
        searchSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions match sectionIds because openSearch fills the ids and the titles in
                // the same order. The equality check drops selections that do not change the
                // section.
                String section = sectionIds.get(position);
                if (searchProvider != null && !section.equals(currentSection)) {
                    currentSection = section;
                    searchProvider.setSection(section);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void openSearch() {
        SearchManager.SearchProvider provider = SearchManager.getInstance().getProvider();
        // Ignored when there is no provider or a search is already open.
        if (provider == null || searchProvider != null)
            return;
        List<String> titles = new ArrayList<>();
        sectionIds.clear();
        // Entry 0 is always "global", as both id and title; configured sections follow. For
        // example, two configured sections give a spinner of three.
        sectionIds.add("global");
        titles.add("global");
        // Sections are read under the provider's class name; a null result leaves only "global".
        JSONArray sections = Config.opt(Config.getPath(provider.getClass().getName(), "search_sections"));
        for (int i = 0; sections != null && i < sections.length(); i++) {
            sectionIds.add(sections.getJSONObject(i).optString("id"));
            titles.add(sections.getJSONObject(i).optString("title"));
        }
        // Set before setAdapter so the spinner's initial selection of position 0 matches and is
        // not forwarded; the section is sent explicitly after startSearch.
        currentSection = "global";
        searchSection.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));

        // The provider gets the 3dp rounded white background before it is set on the bar.
        PaintDrawable background = new PaintDrawable(Color.WHITE);
        background.setCornerRadius(Utils.dp2px(3));
        searchText.setImeOptions(provider.getImeOptions());
        // Cleared while searchProvider is still null, so the TextWatcher does not forward the
        // clearing.
        searchText.setText("");
        searchBar.setVisibility(View.VISIBLE);
        searchResults.setVisibility(View.VISIBLE);
        // From here on the listeners forward to this provider.
        searchProvider = provider;
        provider.setBackground(searchBar, background);
        searchBar.setBackground(background);
        provider.setItemBackgroundColor(Config.optColor("search.item_background_color"));
        provider.startSearch(searchResults, this, searchText);
        provider.setSection(currentSection);
        searchText.requestFocus();
    }

    public void closeSearch() {
        SearchManager.SearchProvider provider = searchProvider;
        if (provider == null)
            return;
        // Nulled before anything else, so a second call returns early and the text clearing below
        // is not forwarded to the provider.
        searchProvider = null;
        provider.endSearch();
        searchResults.removeAllViews();
        searchResults.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        searchText.setText("");
        navigationManager.getLayoutManager().hideKeyboard();
    }

    /** Selects a section in the search bar, as the actionbar action asks. */
    public void setSearchSection(String section) {
        // Unknown sections are ignored. currentSection is set before setSelection, so the
        // selection listener sees no change and does not call setSection.
        int index = sectionIds.indexOf(section);
        if (index >= 0) {
            currentSection = section;
            searchSection.setSelection(index);
        }
    }
}
