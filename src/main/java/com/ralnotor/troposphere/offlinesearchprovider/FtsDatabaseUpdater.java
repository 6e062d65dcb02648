/*
 * Writes background-update records into the full-text search database inside one transaction per
 * update, posting all database work to DBThread. start opens the writable database, compiles the
 * three insert statements, begins the transaction and, for a full changeset, removes every row
 * tied to the update's db_name. Each handleRecord then replaces the url, document and autocomplete
 * rows for one url, and end commits or rolls back. database, dbName and the compiled statements
 * are shared state set by start and used until end, so a record handled while database is null is
 * dropped.
 */
package com.ralnotor.troposphere.offlinesearchprovider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.cache.DBAction;
import com.ralnotor.troposphere.cache.DBThread;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.bson.BSONParser.BSON;
import com.ralnotor.troposphere.utils.bson.BSONParser.FTS;

import org.jsonmap.JSONObject;

class FtsDatabaseUpdater implements BackgroundUpdateHandler {
  private final FullTextSearchDatabase fullTextSearchDatabase;
  private SQLiteDatabase database;
  private String dbName;
  private SQLiteStatement documentInsertStatement;
  private SQLiteStatement autocompleteInsertStatement;
  private SQLiteStatement urlInsertStatement;

  FtsDatabaseUpdater(FullTextSearchDatabase fullTextSearchDatabase) {
    this.fullTextSearchDatabase = fullTextSearchDatabase;
  }

  @Override
  public void handleRecord(final BSON bson) {
    DBThread.makeAction(new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        handleRecordInDbThread(bson);
      }
    });
  }

  /**
   * getUrlId returns -1 for an unknown url. A record without FTS data only removes the url's
   * existing rows; one with data deletes the old rows and inserts a fresh url row, whose new id
   * links the document row and the keyword rows.
   */
  private void handleRecordInDbThread(BSON bson) {
    if (database == null) {
      return;
    }

    long urlId = getUrlId(bson.url);
    if (!canInsertFtsData(bson.fts)) {
      if (urlId > 0) {
        deleteSearchDataForUrlId(bson.url);
      }
      return;
    }
    if (urlId >= 0) {
      deleteSearchDataForUrlId(bson.url);
    }
    urlId = insertUrl(bson.url);
    insertFtsData(urlId, bson.fts);
    insertKeywords(urlId, bson.fts);
  }

  /**
   * Binds url_id, section and flag once and then rebinds only the terms slot for each keyword,
   * because SQLiteStatement keeps earlier bindings between executions; three keywords give three
   * autocomplete rows that share url_id, section and flag.
   */
  private void insertKeywords(long urlId, FTS fts) {
    if (fts.k == null) {
      return;
    }
    autocompleteInsertStatement.bindLong(2, urlId);
    if (fts.s == null) {
      autocompleteInsertStatement.bindNull(3);
    } else {
      autocompleteInsertStatement.bindString(3, fts.s);
    }
    if (fts.f == null) {
      autocompleteInsertStatement.bindNull(4);
    } else {
      autocompleteInsertStatement.bindString(4, fts.f);
    }
    for (String k : fts.k) {
      autocompleteInsertStatement.bindString(1, k);
      autocompleteInsertStatement.executeInsert();
    }
  }

  private int getUrlId(String url) {
    final String query = "SELECT id FROM url WHERE url = ?";
    Cursor cursor = database.rawQuery(query, new String[]{ url });
    int id = cursor.moveToNext()? cursor.getInt(0) : -1;
    cursor.close();
    return id;
  }

  private long insertUrl(String url) {
    urlInsertStatement.bindString(1, dbName);
    urlInsertStatement.bindString(2, url);
    // Returns the new row id, which is the id column because INTEGER PRIMARY KEY aliases the
    // rowid; dbName must already be set by startBackgroundUpdate.
    return urlInsertStatement.executeInsert();
  }

  private boolean canInsertFtsData(FTS fts) {
    return fts != null && fts != FTS.NULL;
  }

  private void insertFtsData(long urlId, FTS fts) {
    bindDocumentArgs(urlId, fts);
    documentInsertStatement.executeInsert();
  }

  private void deleteSearchDataForUrlId(String url) {
    String[] args = { url };
    database.delete(
      "document", "url_id IN (SELECT id FROM url WHERE url = ?)", args);
    database.delete(
      "autocomplete", "url_id IN (SELECT id FROM url WHERE url = ?)", args);
    // The url row goes last because both earlier deletes find their rows through a subquery on
    // url, which would match nothing once that row is gone.
    database.delete("url", "url = ?", args);
  }

  // Binds in the same order as the columns of the document insert command.
  private void bindDocumentArgs(long urlId, FTS fts) {
    documentInsertStatement.clearBindings();
    bindString(documentInsertStatement, 1, fts.t);
    bindString(documentInsertStatement, 2, fts.r);
    bindString(documentInsertStatement, 3, fts.c);
    documentInsertStatement.bindLong(4, urlId);
    bindString(documentInsertStatement, 5, fts.s);
    bindString(documentInsertStatement, 6, fts.i);
    bindString(documentInsertStatement, 7, fts.f);
  }

  private void bindString(SQLiteStatement statement, int index,
                          String string) {
    if (string == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, string);
    }
  }

  @Override public void start(final JSONObject updateState) {
    // Waits for the transaction to open, so end sees the database it checks.
    DBParamHolder holder = new DBParamHolder();
    holder.param = new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        startBackgroundUpdate(updateState);
      }
    };
    DBThread.makeAction(holder);
  }

  private void startBackgroundUpdate(JSONObject updateState) {
    // The transaction begins before db_name is read, and dbName must be set before the
    // full-changeset deletes and before any insertUrl call, since both bind it.
    beginTransaction();
    dbName = updateState.getString("db_name");
    if (updateState.getBoolean("is_full_changeset")) {
      deleteDataOnFullChangeset();
    }
  }

  private void beginTransaction() {
    database = fullTextSearchDatabase.getWritableDatabase();
    // Statements are compiled on this connection before the transaction starts and stay open until
    // endInDbThread closes them.
    prepareInsertStatements();
    database.beginTransaction();
  }

  private void prepareInsertStatements() {
    String query = "INSERT INTO document(title, raw_title, content, url_id, "
      + "section,icon, flag) VALUES (?, ?, ?, ?, ?, ?, ?)";
    documentInsertStatement = database.compileStatement(query);
    query = "INSERT INTO autocomplete(terms, url_id, section, flag) VALUES "
      + "(?, ?, ?, ?)";
    autocompleteInsertStatement = database.compileStatement(query);
    query = "INSERT INTO url(db_name, url) VALUES(?, ?)";
    urlInsertStatement = database.compileStatement(query);
  }

  /**
   * Removes the document, autocomplete and url rows of this db_name, with url rows last because
   * the first two deletes select through them.
   */
  private void deleteDataOnFullChangeset() {
    String query = "DELETE FROM document WHERE url_id IN "
      + "(SELECT id FROM url WHERE db_name = ?)";
    // Each delete runs through execSQL; a rawQuery statement would only run once its cursor is read.
    database.execSQL(query, new String[]{ dbName });

    query = "DELETE FROM autocomplete WHERE url_id IN "
      + "(SELECT id FROM url WHERE db_name = ?)";
    database.execSQL(query, new String[]{ dbName });

    query = "DELETE FROM url WHERE db_name = ?";
    database.execSQL(query, new String[]{ dbName });
  }

  @Override public boolean end(final boolean success) {
    // Checked on the caller's thread: false means no update is open, so nothing is posted.
    if (database == null) {
      return false;
    }

    DBThread.makeAction(new DBAction() {
      @Override public void run(DBParamHolder paramHolder) {
        endInDbThread(success);
      }
    });
    return true;
  }

  private void endInDbThread(boolean success) {
    autocompleteInsertStatement.close();
    urlInsertStatement.close();
    documentInsertStatement.close();

    // Without setTransactionSuccessful, endTransaction rolls back every delete and insert made
    // since start.
    if (success) {
      database.setTransactionSuccessful();
    }
    database.endTransaction();
    // Clearing database makes later handleRecord calls do nothing until the next start.
    database = null;
  }
}
