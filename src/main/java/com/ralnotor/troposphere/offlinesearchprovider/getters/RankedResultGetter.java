package com.ralnotor.troposphere.offlinesearchprovider.getters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnotor.troposphere.offlinesearchprovider.RankedResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for getting list of {@linkplain RankedResult ranked results} from database.
 *
 * @param <T> Type of ranked result
 */
public abstract class RankedResultGetter<T extends RankedResult> {

    private SQLiteDatabase mDatabase;

    RankedResultGetter(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Search results from database using constructed SQL query
     *
     * @param selectionArgs The selection arguments for the SQL query replacing the question marks
     * @return List of found results, sorted by their rank. If no results, returns empty list.
     */
    public List<T> search(String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // The cursor is closed in finally, so it is released even when the query or a
            // subclass's row mapping throws.
            cursor = mDatabase.rawQuery(getSQLQuery(), selectionArgs);
            // Results are collected, then sorted by RankedResult's natural order; no limit is
            // applied despite the method name.
            return sortAndLimitResults(getResults(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private List<T> getResults(Cursor cursor) {
        // The list is pre-sized to the row count; an empty cursor yields an empty list, never
        // null.
        List<T> results = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            T result = getResultFromCursor(cursor);
            results.add(result);
        }
        return results;
    }

    private static <T extends RankedResult> List<T> sortAndLimitResults(List<T> allResults) {
        // Sorts in place, so the list returned is the same one that was built.
        Collections.sort(allResults);
        return allResults;
    }

    /**
     * Must contain exactly as many question marks as the selection arguments passed to search.
     */
    abstract String getSQLQuery();

    /**
     * Called once per row with the cursor already positioned; implementations must not move it.
     */
    abstract T getResultFromCursor(Cursor cursor);

}
