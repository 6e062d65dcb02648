/*
 * Owns the fts.sqlite file and answers offline search and autocomplete queries from it.
 * createTables builds the url table and the two FTS4 tables that FtsDatabaseUpdater fills;
 * onCreate and onUpgrade do nothing. Each query method wraps its work in a DBAction, posts it
 * through DBThread with a DBParamHolder and returns what the action stored in paramHolder.value,
 * so it relies on the action having run by the time makeAction returns. The in-thread helpers put
 * the active product, and a section pattern when filtering, into the argument array handed to the
 * matching getter.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.cache.DBAction;
import com.ralnotor.troposphere.cache.DBThread;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.offlinesearchprovider.getters.AutocompleteResultGetter;
import com.ralnotor.troposphere.offlinesearchprovider.getters.SearchResultGetter;
import com.ralnotor.troposphere.offlinesearchprovider.getters.SectionAutocompleteResultGetter;
import com.ralnotor.troposphere.offlinesearchprovider.getters.SectionSearchResultGetter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.List;

class FullTextSearchDatabase extends SQLiteOpenHelper {
  private static final int DATABASE_VERSION = 1;
  static final String FTS_DATABASE_FILE_NAME = "fts.sqlite";

  FullTextSearchDatabase(Context context) {
    super(context, FTS_DATABASE_FILE_NAME, null, DATABASE_VERSION, null);
  }

  List<SearchResult> getSectionSearchResults(final String textToSearch,
                                             final String section) {
    final DBParamHolder paramHolder = new DBParamHolder();
    paramHolder.param = new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        getSectionSearchResultsInDbThread(
          paramHolder, textToSearch, section);
      }
    };
    DBThread.makeAction(paramHolder);
    return (List<SearchResult>) paramHolder.value;
  }

  private void getSectionSearchResultsInDbThread(DBParamHolder paramHolder,
                                                 String textToSearch,
                                                 String section) {
    // Wraps the section in pipes and percent wildcards: section news gives %|news|%.
    String area = Utils.format("%%|%s|%%", section);
    String product = Utils.getActiveProduct();
    String[] args = { textToSearch, product, area };
    paramHolder.value =
      new SectionSearchResultGetter(getReadableDatabase()).search(args);
  }

  List<SearchResult> getSearchResults(final String textToSearch) {
    final DBParamHolder paramHolder = new DBParamHolder();
    paramHolder.param = new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        getSearchResultsInDbThread(paramHolder, textToSearch);
      }
    };
    DBThread.makeAction(paramHolder);
    return (List<SearchResult>)paramHolder.value;
  }

  private void getSearchResultsInDbThread(DBParamHolder paramHolder,
                                          String textToSearch) {
    String product = Utils.getActiveProduct();
    String[] args = { textToSearch, product };
    paramHolder.value =
      new SearchResultGetter(getReadableDatabase()).search(args);
  }

  List<AutocompleteResult> getAutocompleteResults(final String textToSearch,
                                                  final String section) {
    final DBParamHolder paramHolder = new DBParamHolder();
    paramHolder.param = new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        getAutocompleteResultsInDbThread(paramHolder, textToSearch, section);
      }
    };
    DBThread.makeAction(paramHolder);
    return (List<AutocompleteResult>) paramHolder.value;
  }

  private void getAutocompleteResultsInDbThread(DBParamHolder paramHolder,
                                                String textToSearch,
                                                String section) {
    // Turns every word into a prefix term, so foo ba becomes foo* ba* and a partly typed last word
    // still matches.
    textToSearch = textToSearch.replace(" ", "* ") + "*";
    // A null section searches all sections with two arguments; otherwise a third argument carries
    // the section pattern.
    if (section == null) {
      String product = Utils.getActiveProduct();
      String[] args = { textToSearch, product };
      paramHolder.value = new AutocompleteResultGetter(getReadableDatabase()).
        search(args);
    } else {
      String areaLikeExpr = Utils.format("%%|%s|%%", section);
      String product = Utils.getActiveProduct();
      String[] args = { textToSearch, product, areaLikeExpr };
      paramHolder.value =
        new SectionAutocompleteResultGetter(getReadableDatabase()).
          search(args);
    }
  }

  /**
   * Schema creation is done by createTables, not here.
   */
  @Override public void onCreate(SQLiteDatabase database) {}

  @Override public void onUpgrade(SQLiteDatabase database, int oldVersion,
                                  int newVersion) {}

  public void createTables() {
    SQLiteDatabase database = getWritableDatabase();
    // id is INTEGER PRIMARY KEY, so it aliases the rowid that insertUrl returns.
    String query = "CREATE TABLE IF NOT EXISTS url (id INTEGER PRIMARY KEY, db_name TEXT, url TEXT)";
    database.execSQL(query);
    // Porter stemming lets inflected forms match; notindexed columns are stored and returned but
    // never searched, so only raw_title, content and icon are matched.
    query = "CREATE VIRTUAL TABLE IF NOT EXISTS document USING fts4"
      + "(title, raw_title, content, url_id, section, icon, flag, tokenize=porter, notindexed=title, notindexed=url_id"
      + ", notindexed=section, notindexed=flag)";
    database.execSQL(query);
    // prefix=2,4 adds indexes for 2- and 4-character prefixes, which serve the starred queries
    // built for autocomplete.
    query = "CREATE VIRTUAL TABLE IF NOT EXISTS autocomplete USING fts4(terms, url_id, section, flag, "
      + "tokenize=porter, prefix=\"2,4\", notindexed=url_id, notindexed=section, notindexed=flag)";
    database.execSQL(query);
    // The connection is closed when done, so later getWritableDatabase or getReadableDatabase
    // calls open a new one.
    database.close();
  }
}
