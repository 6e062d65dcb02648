/*
 * Keeps recent search terms, newest first, as a JSON array string in shared preferences and
 * mirrors every change to the online history. addTerm first removes any entry with the same query
 * and section, putting the new term at the front. It passes save = false to removeItem so the list
 * is saved and synced only once.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import android.content.SharedPreferences

import com.ralnotor.troposphere.utils.json

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

internal class SearchHistory(
    private val preferences: SharedPreferences,
    private val onlineHistory: OnlineHistory
) {
    companion object {
        const val HISTORY_KEY = "history"
    }

    fun addTerm(query: String, section: String?, iconUrl: String?) {
        val item = HistoryItem(query, section, iconUrl)
        val history = removeItem(item, save = false)
        history.add(0, item)
        save(history)
        onlineHistory.sync(history)
    }

    fun save(history: List<HistoryItem>) {
        val prefEditor = preferences.edit()
        // Only the first ten entries are stored, so adding an eleventh term drops the oldest one.
        // The sync call still receives the full list.
        prefEditor.putString(HISTORY_KEY, JSONArray(history.take(10).map { it.toJson() }).toString())
        prefEditor.apply()
    }

    fun removeItem(item: HistoryItem, save: Boolean = true): MutableList<HistoryItem> {
        val history = getHistory().toMutableList()
        for ((index, existingItem) in history.withIndex()) {
            // Matching ignores iconUrl, and only the first matching entry is removed.
            if (existingItem.query == item.query && existingItem.section == item.section) {
                history.removeAt(index)
                break
            }
        }
        if (save) {
            save(history)
            onlineHistory.sync(history)
        }
        return history
    }

    fun getHistory(): List<HistoryItem> {
        // A missing key reads as "[]", which gives an empty list.
        return JSONArray(preferences.getString(HISTORY_KEY, "[]")).toJSONList()
            .map { it.toHistoryItem() }
    }

    private fun JSONObject.toHistoryItem() =
        HistoryItem(getString("query"), optString("section", null), optString("icon_url", null))

    private fun HistoryItem.toJson() =
        json("query" to query, "section" to section, "icon_url" to iconUrl)
}
