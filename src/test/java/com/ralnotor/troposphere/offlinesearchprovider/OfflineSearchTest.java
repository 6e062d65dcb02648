/*
 * Robolectric tests of the offline search, driven through the activity's search bar. Before each
 * test the offline provider is cleared; start() then launches the app, opens the search from the
 * first options menu item and waits until the background changeset update is done. type() and
 * search() set the text field and return rows(), which turns the shown list's rows, or the error
 * message, into plain labels. seedDatabase writes an fts.sqlite and a stored project version
 * before launch, to test how the update treats a database from an earlier start.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The offline search through the activity's search bar, over the sample changeset. */
public class OfflineSearchTest extends AppTestBase {
    private static final String ICONS = "http://localhost:18765/icons/";

    @Before
    public void noProvider() {
        // SearchManager is reached through getInstance, so the provider is cleared before each
        // test and a provider set by an earlier test does not carry over.
        SearchManager.getInstance().setProvider("offline", null);
    }

    @Test
    public void startRegistersTheProviderAndFillsANewDatabase() {
        launchToStart();
        assertTrue(SearchManager.getInstance().getProvider() instanceof OfflineSearchProviderController);
        // there is no database/fts.sqlite asset: an empty database is made, the update fills it
        start();
        assertEquals(asList("Guides", "Rain"), search("rain"));
        // and commits it: another connection reads the six pages
        waitFor("the commit", () -> {
            // Counting through a fresh connection shows that the rows were committed, not only
            // visible to the app's own connection; any SQLiteException counts as not yet.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("fts.sqlite").getPath(), null, 0)) {
                return DatabaseUtils.queryNumEntries(db, "url") == 6;
            } catch (SQLiteException e) {
                return false;
            }
        });
    }

    @Test
    public void updateClearsAFullChangesetsDbNameAndReplacesOrRemovesKnownUrls() {
        // With the stored version 6.6, the seeded file is updated in place: the hail row is still
        // found, while obsolete, drizzle and bygone are all gone.
        seedDatabase("6.6");
        start();
        assertEquals(asList("News", "hail"), search("hail"));
        for (String gone : asList("obsolete", "drizzle", "bygone"))
            assertEquals(asList("No search results"), search(gone));
        assertEquals(asList("Guides", "Rain"), search("rain"));
    }

    @Test
    public void aVersionChangeReplacesTheDatabase() {
        // With the stored version 6.5, the seeded database is replaced, so even hail finds
        // nothing.
        seedDatabase("6.5");
        start();
        assertEquals(asList("No search results"), search("hail"));
    }

    @Test
    public void suggestionsAreRankedKeywordPrefixes() {
        start();
        // Suggestions are keywords that each typed word prefixes: cl we matches only clouds and
        // weather, and a one-letter prefix gives none.
        assertEquals(asList("weather", "clouds and weather"), type("we"));
        assertEquals(asList("clouds and weather"), type("cl we"));
        assertEquals(Collections.emptyList(), type("w"));
        type("we");
        // Tapping a suggestion puts it in the field and runs the search.
        tap("clouds and weather");
        assertEquals("clouds and weather", field().getText().toString());
        assertEquals(asList("News", "Clouds and weather"), rows());
    }

    @Test
    public void searchRanksFiltersAndOpensResults() {
        start();
        assertEquals(asList("News", "Clouds and weather", "Wind"), search("air"));
        // Wind has "pressure" twice: with both terms it comes first
        assertEquals(asList("News", "Wind", "Clouds and weather"), search("air pressure"));
        // the lite product's "Fruits" page is left out
        assertEquals(asList("Guides", "Fruit, vegetables and grains"), search("fruit"));
        assertEquals(asList("No search results"), search("tornado"));
        // Opening a result shows its page and closes the search bar.
        search("wind");
        tap("Wind");
        waitForPage("Wind is air moving");
        assertFalse(isShown(field()));
    }

    @Test
    public void sectionsGroupResultsAndTheSpinnerNarrowsThem() {
        start();
        search("air");
        // Section header rows take list positions too, so result icons are read at positions 1, 2
        // and 3 rather than 0.
        assertEquals(asList(ICONS + "title.png", ICONS + "news.png"), asList(icon(1), icon(2)));
        assertEquals(asList("News", "Snow", "Guides", "Snow"), search("snow"));
        assertEquals(asList(ICONS + "news.png", ICONS + "guides.png"), asList(icon(1), icon(3)));
        // Spinner position 2 narrows the results to the Guides section, and 0 shows all four rows
        // again.
        selectSection(2);
        assertEquals(asList("Guides", "Snow"), rows());
        selectSection(0);
        assertEquals(4, rows().size());
    }

    @Test
    public void recentSearchesKeepTheTenNewestWithTheirSections() {
        start();
        for (String word : asList("air", "wind", "snow", "ice", "clouds", "pressure", "fruit", "grains", "apples", "carrots", "barley", "tornado"))
            search(word);
        // Newest first and capped at ten: tornado, which found nothing, is not listed, and air,
        // the oldest, has dropped off.
        assertEquals(asList("Recent searches", "barley", "carrots", "apples", "grains", "fruit", "pressure", "clouds", "ice", "snow", "wind"), type(""));
        tap("carrots");
        // Tapping a recent search moves it to the top of the list.
        assertEquals(asList("Recent searches", "carrots", "barley", "apples"), type("").subList(0, 4));
        selectSection(2);
        // A recent search keeps its section: rain, searched under section 2, brings the spinner
        // back to 2 when tapped from section 0.
        search("rain");
        type("");
        selectSection(0);
        tap("rain");
        assertEquals(2, ((Spinner) activity.findViewById(R.id.search_section)).getSelectedItemPosition());
        assertEquals(asList("Guides", "Rain"), rows());
        type("");
        ((View) findText("rain").getParent()).findViewById(R.id.clear).performClick();
        idle();
        assertEquals(asList("Recent searches", "carrots", "barley"), rows().subList(0, 3));
    }

    @Test
    public void recentlyViewedPagesShowWhenConfigured() {
        // This config turns on the recently viewed list, which is empty until a page is opened.
        server.setConfig("app/6.6/config/recently-viewed.json");
        launchToStart();
        openSearch();
        waitForRows("Nothing viewed yet");
        activity.onBackPressed();
        tap("Layer chain (four pages and an ad)");
        waitForPage("Clouds form when moist air rises");
        activity.onBackPressed();
        waitForText("HTML hierarchy");
        openSearch();
        waitForRows("Recently viewed", "Clouds and weather");
        // Items are JSONObjects, and position 1, after the header, is the viewed page with its
        // icon.
        assertEquals(ICONS + "news.png", ((JSONObject) adapter().getItem(1)).get("icon_url"));
        selectSection(2);
        // Nothing was viewed in section 2.
        waitForRows("Nothing viewed yet");
        selectSection(0);
        tap("Clouds and weather");
        waitForPage("Clouds form when moist air rises");
        assertFalse(isShown(field()));
    }

    @Test
    public void onlineHistoryFollowsTheSignedInUser() {
        // The online config keeps recent searches in the database under the signed-in user's id;
        // the finally signs out so later tests run with no user.
        server.setConfig("app/6.6/config/online.json");
        start();
        FirebaseAuth.getInstance().signIn("u1");
        try {
            search("snow");
            DatabaseReference remote = FirebaseDatabase.getInstance().getReference().child("search/u1/recent_searches");
            List<Object> items = new ArrayList<>();
            remote.addChildEventListener(new ChildEventListener() {
                public void onChildAdded(DataSnapshot s, String p) { if ("items".equals(s.getKey())) items.add(s.getValue()); }
                public void onChildChanged(DataSnapshot s, String p) {}
                public void onChildRemoved(DataSnapshot s) {}
                public void onChildMoved(DataSnapshot s, String p) {}
                public void onCancelled(DatabaseError e) {}
            });
            // The search had no section, so the stored entry holds only the term.
            assertEquals("[[{term=snow}]]", items.toString());
            // A remote change reaches the local recent list, section included.
            remote.child("items").setValue(asList(Map.of("term", "rain", "section", "guides")));
            assertEquals(asList("Recent searches", "rain"), type(""));
            tap("rain");
            assertEquals(asList("Guides", "Rain"), rows());
        } finally {
            FirebaseAuth.getInstance().signIn(null);
        }
    }

    /** An fts.sqlite from an earlier start: rows of db "main", and of db "other" for urls in the changeset and not. */
    private void seedDatabase(String storedVersion) {
        FullTextSearchDatabase helper = new FullTextSearchDatabase(RuntimeEnvironment.getApplication());
        // Builds the tables through the app's own helper, then inserts url rows with ids 1 to 4,
        // each with one document in the news section.
        helper.createTables();
        SQLiteDatabase db = helper.getWritableDatabase();
        String[][] rows = {{"main", "layer/old.layer.json", "obsolete"}, {"other", "layer/page3.layer.json", "drizzle"},
                {"other", "layer/retired.layer.json", "bygone"}, {"other", "hierarchy/detail.hierarchy.json", "hail"}};
        for (int i = 0; i < rows.length; i++) {
            db.execSQL("INSERT INTO url(id, db_name, url) VALUES(?, ?, ?)", new Object[]{i + 1, rows[i][0], rows[i][1]});
            db.execSQL("INSERT INTO document(title, raw_title, content, url_id, section) VALUES(?, ?, ?, ?, '|news|')",
                    new Object[]{rows[i][2], rows[i][2], rows[i][2], i + 1});
        }
        helper.close();
        // commit() writes the version synchronously, so it is stored before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("troposphere.utils", 0).edit()
                .putString("project_version", storedVersion).commit();
    }

    /** Launches, opens the search and waits for the last record of the changeset. */
    private void start() {
        // Reuses an activity the test has already launched.
        if (activity == null)
            launchToStart();
        openSearch();
        // type() returns fresh rows, so each poll retypes gr and looks for the grains suggestion.
        waitFor("the background update", () -> type("gr").contains("grains"));
    }

    private void openSearch() {
        // Clicks the menu item through the shadow activity, then idles so the search bar is shown.
        shadowOf(activity).clickMenuItem(shadowOf(activity).getOptionsMenu().getItem(0).getItemId());
        idle();
    }

    private EditText field() {
        return activity.findViewById(R.id.search_text);
    }

    private List<String> type(String text) {
        field().setText(text);
        idle();
        return rows();
    }

    private List<String> search(String text) {
        field().setText(text);
        // Unlike type(), which only changes the text and so shows suggestions or recent searches,
        // this also sends IME_ACTION_SEARCH to run the query.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        return rows();
    }

    private void selectSection(int position) {
        ((Spinner) activity.findViewById(R.id.search_section)).setSelection(position);
        idle();
    }

    private ListAdapter adapter() {
        // Only a shown ListView counts, so hidden lists in the results area are skipped; null when
        // none is shown.
        for (View list : findViews(activity.findViewById(R.id.search_results), v -> v instanceof ListView && isShown(v)))
            return ((ListView) list).getAdapter();
        return null;
    }

    private String icon(int position) {
        return ((SearchResult) adapter().getItem(position)).iconUrl;
    }

    /** The labels of the shown list's rows, or the message shown instead. */
    private List<String> rows() {
        List<String> labels = new ArrayList<>();
        TextView error = activity.findViewById(R.id.error);
        // The error message, when shown, comes first in the labels.
        if (error != null && isShown(error))
            labels.add(error.getText().toString());
        ListAdapter adapter = adapter();
        ListView parent = new ListView(activity);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built by the adapter itself with a throwaway ListView as parent; the
            // label is the row when it is a TextView, otherwise its label child.
            View row = adapter.getView(i, null, parent);
            labels.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.label))).getText().toString());
        }
        return labels;
    }

    private void waitForRows(String... labels) {
        waitFor(asList(labels).toString(), () -> rows().equals(asList(labels)));
    }

    private void waitForPage(String text) {
        // Matches a shown HtmlView under the content view whose last loaded HTML holds the text.
        waitFor("a page with \"" + text + "\"", () -> !findViews(activity.findViewById(R.id.content), v -> {
            ShadowWebView.LoadDataWithBaseURL load = v instanceof HtmlView ? shadowOf((WebView) v).getLastLoadDataWithBaseURL() : null;
            return load != null && isShown(v) && load.data.contains(text);
        }).isEmpty());
    }
}
