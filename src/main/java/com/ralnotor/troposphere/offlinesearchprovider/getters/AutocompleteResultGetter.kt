/*
 * Supplies the full-text autocomplete query to the ranked getter base and turns each row into an
 * AutocompleteResult.
 */
package com.ralnotor.troposphere.offlinesearchprovider.getters

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.ralnotor.troposphere.offlinesearchprovider.AutocompleteResult

class AutocompleteResultGetter(database: SQLiteDatabase) : RankedResultGetter<AutocompleteResult>(database) {
    companion object {
        /**
         * Binds two arguments in order: the MATCH expression, then the flag. Rows with a NULL flag
         * pass for any flag.
         */
        private const val QUERY =
                "SELECT DISTINCT terms, matchinfo(autocomplete, 'pcnalxs') FROM autocomplete " +
                        "WHERE autocomplete MATCH ? AND (flag IS NULL OR flag = ?)"
    }

    override fun getSQLQuery(): String {
        return QUERY
    }

    override fun getResultFromCursor(cursor: Cursor): AutocompleteResult {
        // Column 1 is the raw matchinfo blob, which is handed unparsed to AutocompleteResult.
        // Column 0 is the term text.
        val matchinfo = cursor.getBlob(1)
        val result = AutocompleteResult(matchinfo)
        result.label = cursor.getString(0)
        return result
    }
}
