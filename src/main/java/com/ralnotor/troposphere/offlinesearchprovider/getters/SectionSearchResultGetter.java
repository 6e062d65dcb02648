/*
 * Runs the same full-text search over documents and their urls, narrowed to sections matching a
 * pattern, and also copies each row's section into its SearchResult.
 */
package com.ralnotor.troposphere.offlinesearchprovider.getters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.troposphere.offlinesearchprovider.SearchResult;

public class SectionSearchResultGetter extends RankedResultGetter<SearchResult> {

    /**
     * Takes three selection arguments in order: the match expression, the flag, then a LIKE
     * pattern for section; a NULL flag still passes.
     */
    private static final String QUERY =
            "SELECT matchinfo(document, 'pcnalx'), title, url, icon, section " +
            "FROM document INNER JOIN url ON url.id = document.url_id " +
            "WHERE document MATCH ? " +
            "AND (flag IS NULL OR flag = ?) " +
            "AND section LIKE ?";

    public SectionSearchResultGetter(SQLiteDatabase database) {
        super(database);
    }

    @Override
    SearchResult getResultFromCursor(Cursor cursor) {
        SearchResult result = new SearchResult(cursor.getBlob(0));
        result.label = cursor.getString(1);
        result.url = cursor.getString(2);
        result.iconUrl = cursor.getString(3);
        // Column 4 exists only because this query selects section last.
        result.section = cursor.getString(4);
        return result;
    }

    @Override
    String getSQLQuery() {
        return QUERY;
    }
}
