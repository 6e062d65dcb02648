/*
 * Works like the plain autocomplete getter, except that its query also restricts rows to a
 * section.
 */
package com.ralnotor.troposphere.offlinesearchprovider.getters

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.ralnotor.troposphere.offlinesearchprovider.AutocompleteResult

class SectionAutocompleteResultGetter(database: SQLiteDatabase) : RankedResultGetter<AutocompleteResult>(database) {
    companion object {
        /**
         * Binds three arguments in order: the MATCH expression, the flag, then a LIKE pattern for
         * the section. A pattern without wildcards has to match the whole section value.
         */
        private const val QUERY =
                "SELECT DISTINCT terms, matchinfo(autocomplete, 'pcnalxs') FROM autocomplete " +
                        "WHERE autocomplete MATCH ? AND (flag IS NULL OR flag = ?) AND section LIKE ?"
    }

    override fun getSQLQuery(): String {
        return QUERY
    }

    override fun getResultFromCursor(cursor: Cursor): AutocompleteResult {
        val matchinfo = cursor.getBlob(1)
        val result = AutocompleteResult(matchinfo)
        result.label = cursor.getString(0)
        return result
    }
}
