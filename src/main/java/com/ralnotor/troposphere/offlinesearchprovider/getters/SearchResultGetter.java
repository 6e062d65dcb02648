/*
 * Turns full-text matches over document rows, joined to their url row, into SearchResult objects;
 * the base class runs QUERY with the caller's arguments and sorts what this class builds.
 */
package com.ralnotor.troposphere.offlinesearchprovider.getters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.troposphere.offlinesearchprovider.SearchResult;

public class SearchResultGetter extends RankedResultGetter<SearchResult> {

    /**
     * Takes two selection arguments in order: the match expression, then the flag; rows whose flag
     * is NULL pass whatever flag is given.
     */
    private static final String QUERY =
            "SELECT matchinfo(document, 'pcnalx'), title, url, icon " +
            "FROM document INNER JOIN url ON url.id = document.url_id " +
            "WHERE document MATCH ? " +
            "AND (flag IS NULL OR flag = ?)";

    public SearchResultGetter(SQLiteDatabase database) {
        super(database);
    }

    @Override
    SearchResult getResultFromCursor(Cursor cursor) {
        SearchResult result = new SearchResult(cursor.getBlob(0));
        result.label = cursor.getString(1);
        result.url = cursor.getString(2);
        result.iconUrl = cursor.getString(3);
        return result;
    }

    @Override
    String getSQLQuery() {
        return QUERY;
    }
}
