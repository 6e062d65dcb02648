/*
 * Runs an offline full-text search provider that registers itself with SearchManager and drives an
 * OfflineSearchView with autocomplete suggestions, full results or recent history. On init it
 * opens the FTS database at once if fts.sqlite already exists and Utils reports no version change;
 * otherwise it starts AssetDatabaseCopyTask, and onDatabaseCopyTaskCompleted later opens the
 * database and replays the pending text. textChanged serves typing, search serves a submitted
 * query (per section when the mod defines search sections) and records it in SearchHistory, and
 * setSection re-runs whichever of the two was last used. mQuery and isInSearchMode hold that
 * current text and mode.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.ralnotor.troposphere.cache.request
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.offlinesearchprovider.view.OfflineSearchView
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.utils.json
import org.jsonmap.JSONArray

@TroposphereController
class OfflineSearchProviderController(navManager: NavigationManager) : ModController<OfflineSearchView, Mod>(navManager), SearchManager.SearchProvider {
    /**
     * Key under which init registers this controller with SearchManager.
     */
    companion object {
        private const val PROVIDER_TYPE = "offline"
    }

    var backgroundView: View? = null
        private set
    var barBackground: PaintDrawable? = null
        private set

    /**
     * Cleared by disableAutoComplete and set back by the next textChanged, so exactly one text
     * change is skipped.
     */
    private var autoCompleteEnabled = true
    /**
     * Must be true, together with a non-null mDatabase, before isSearchAllowed lets any query
     * reach the database.
     */
    private var mBundleDatabaseCopied = false
    private var mDatabase: FullTextSearchDatabase? = null
    /**
     * Last text typed or searched; null after endSearch, and replayed by tryToShowAutocomplete,
     * setSection and refreshRecent.
     */
    private var mQuery: String? = null
    /**
     * True after search and false after textChanged; setSection uses it to choose between
     * re-searching and re-suggesting.
     */
    private var isInSearchMode = false
    /**
     * rawSection keeps the id exactly as given, including "global", for history and icons, while
     * section maps "global" to null, meaning all sections.
     */
    private var rawSection: String? = null
    private var section: String? = null
    /**
     * Kept so that views created later by createView get the same colour.
     */
    private var itemBgColor: Int = 0
    lateinit var onlineHistory: OnlineHistory

    /**
     * onlineHistory is assigned first because the SearchHistory calls and textChanged can be
     * reached once the provider is registered.
     */
    override fun init() {
        onlineHistory = OnlineHistory(this)
        SearchManager.getInstance().setProvider(PROVIDER_TYPE, this)
        baseUrl = mod.baseUrl
        if (isBundleDatabaseCopied() && !Utils.isVersionChanged()) {
            createDatabase()
        } else {
            AssetDatabaseCopyTask(this).execute()
        }
    }

    private fun isBundleDatabaseCopied(): Boolean {
        // Also caches the result in mBundleDatabaseCopied, so a file left by an earlier run allows
        // searching without a new copy.
        mBundleDatabaseCopied = getDatabasePath("fts.sqlite").exists()
        return mBundleDatabaseCopied
    }

    /**
     * Builds a new view on every call and replaces any previous one, carrying over the stored item
     * background colour.
     */
    override fun createView() {
        val offlineSearchView = OfflineSearchView(this)
        offlineSearchView.itemBackgroundColor = itemBgColor
        view = offlineSearchView
    }

    override fun textChanged(text: String) {
        isInSearchMode = false
        mQuery = text
        if (!autoCompleteEnabled) {
            // the first text change after disableAutoComplete() gets no suggestions
            autoCompleteEnabled = true;
            return
        }
        // The view is null before startSearch and after endSearch, so a text change can arrive
        // without one.
        if (view == null) {
            createView()
        }
        if (text.isBlank()) {
            showRecent()
            return
        }
        // A one-character query such as "a" fails the length check and only clears the view; so
        // does any text before the database is ready.
        if (!isSearchAllowed(text)) {
            view!!.clear()
            return
        }
        val results = mDatabase!!.getAutocompleteResults(text, section)
        view!!.showAutoSuggestResults(results)
    }

    private fun isSearchAllowed(query: String): Boolean {
        return mBundleDatabaseCopied && query.length > 1 && mDatabase != null
    }

    /**
     * isInSearchMode, mQuery and the view are written here and read by the other entry points.
     */
    @Synchronized
    override fun search(text: String) {
        this.isInSearchMode = true
        this.mQuery = text

        if (!isSearchAllowed(text)) {
            return
        }

        // Both branches return whether anything was found, so only queries with results are added
        // to the history, stored under rawSection with its icon.
        val saveInSearchHistory = if (hasSections()) sectionSearch(text) else simpleSearch(text)

        if (saveInSearchHistory) {
            SearchHistory(prefs(), onlineHistory).addTerm(text, rawSection, findSectionIcon(rawSection))
        }
        // Reached only when the query was allowed, whether or not it found results.
        manager.layoutManager.hideKeyboard()
    }

    private fun hasSections(): Boolean {
        val sections = mod.searchSections
        return !(sections == null || sections.isEmpty())
    }

    private fun simpleSearch(query: String): Boolean {
        val results: List<Any> = mDatabase!!.getSearchResults(query)
        view!!.showSearchResults(results)
        return results.isNotEmpty()
    }

    /**
     * With a section set, only that section is queried; with section null ("global"), every mod
     * section is queried in the mod's order. A header string from findSectionName is added before
     * each non-empty group only, and results without an icon get the section's icon. Example:
     * sections a and b, a with two hits and b with none, gives [title of a, hit1, hit2].
     */
    private fun sectionSearch(query: String): Boolean {
        val sections = JSONArray()
        // add the current section
        if (section != null) {
            sections.add(section)
        } else {
            // the "global" section. add all sections
            val modSections = mod.searchSections ?: emptyList()
            sections.addAll(modSections.map { it.id })
        }
        // build a list of results with parent nodes
        val completeResults = mutableListOf<Any>()
        for (i in 0 until sections.length()) {
            val thisSection = sections.getString(i)
            val results = mDatabase!!.getSectionSearchResults(query, thisSection)
            if (results.isNotEmpty()) {
                completeResults.add(findSectionName(thisSection))
            }
            val sectionIcon = findSectionIcon(thisSection)
            for (r in results) {
                r.iconUrl = r.iconUrl ?: sectionIcon
            }
            completeResults.addAll(results)
        }
        view!!.showSearchResults(completeResults)
        // Headers are added only before results, so this is true exactly when some section
        // returned a hit.
        return completeResults.isNotEmpty()
    }

    /**
     * An unknown id or a missing title gives an empty header string.
     */
    private fun findSectionName(section: String): String {
        return (mod.searchSections ?: emptyList()).find { it.id == section }?.title ?: ""
    }

    /**
     * Null or unknown ids give null, which leaves history items and results without a fallback
     * icon.
     */
    fun findSectionIcon(section: String?): String? {
        return (mod.searchSections ?: emptyList()).find { it.id == section }?.iconUrl
    }

    /**
     * Each search session gets a fresh view bound to the caller's EditText and attached to the
     * given parent.
     */
    override fun startSearch(parent: ViewGroup, context: Any?, editText: EditText) {
        createView()
        view.setEditText(editText)
        parent.addView(view)
    }

    /**
     * Clearing mQuery makes a later refreshRecent or setSection treat the field as empty and show
     * recents.
     */
    override fun endSearch() {
        view = null
        mQuery = null
    }

    /**
     * On a failed copy mBundleDatabaseCopied stays false and mDatabase stays unset, so every
     * search is refused.
     */
    fun onDatabaseCopyTaskCompleted(bundleDatabaseCopied: Boolean) {
        mBundleDatabaseCopied = bundleDatabaseCopied
        if (bundleDatabaseCopied) {
            createDatabase()
            tryToShowAutocomplete()
        }
    }

    /**
     * Text typed while the copy was still running gets its suggestions as soon as the database
     * opens.
     */
    private fun tryToShowAutocomplete() {
        if (mQuery != null) {
            textChanged(mQuery!!)
        }
    }

    /**
     * Each call registers one more FtsDatabaseUpdater with the manager for the new database
     * instance.
     */
    private fun createDatabase() {
        mDatabase = FullTextSearchDatabase(this)
        val handler = FtsDatabaseUpdater(mDatabase!!)
        manager.addBackgroundUpdateHandler(handler)
    }

    /**
     * Anything other than a PaintDrawable is ignored and the previous background values stay.
     */
    override fun setBackground(background: View?, drawable: Drawable?) {
        if (drawable is PaintDrawable) {
            this.backgroundView = background
            this.barBackground = drawable
        }
    }

    /**
     * Example: "global" sets rawSection to "global" and section to null, so suggestions and
     * searches cover all sections; then a blank query shows recents, a submitted query is searched
     * again, and a typed one gets new suggestions.
     */
    override fun setSection(section: String?) {
        rawSection = section
        this.section = if ("global" == section) null else section
        val query = mQuery
        if (query == null || query.isBlank()) {
            showRecent()
        } else if (isInSearchMode) {
            search(query)
        } else {
            textChanged(query)
        }
    }

    override fun getImeOptions() = EditorInfo.IME_ACTION_SEARCH

    /**
     * Applied to the current view at once if there is one, and through createView to later views.
     */
    override fun setItemBackgroundColor(color: Int) {
        itemBgColor = color
        view?.itemBackgroundColor = color
    }

    /**
     * Recent searches take precedence over recently viewed; if the mod enables neither, the view
     * is left as it is.
     */
    private fun showRecent() {
        if (isRecentSearchesEnabled()) {
            val history = SearchHistory(prefs(), onlineHistory)
            view?.showRecentSearches(history.getHistory())
        } else if (isRecentlyViewedEnabled()) {
            getRecentlyViewed()
        }
    }

    /**
     * A sectioned item first asks the action bar through an action URL to switch section, then
     * applies the section here and puts its query into the search field.
     */
    fun setHistoryItem(item: HistoryItem) {
        if (item.section != null) {
            val url = Utils.createActionUrl("actionbar", "set_search_section", json("section" to item.section))
            manager.handleUrl(url)
        }
        setSection(item.section)
        view?.setSearchText(item.query)
    }

    /**
     * The list is shown again at once so the removed entry disappears.
     */
    fun clearRecentSearchItem(item: HistoryItem) {
        SearchHistory(prefs(), onlineHistory).removeItem(item)
        showRecent()
    }

    private fun isRecentSearchesEnabled(): Boolean = mod.recentSearches != null

    private fun isRecentlyViewedEnabled(): Boolean = mod.recentlyViewed != null

    /**
     * Asks the history action for items in the current section (null for global). Each returned
     * item gets icon_url from the section matching its category, and an empty reply shows the
     * mod's empty-recently-viewed text instead.
     */
    private fun getRecentlyViewed() {
        val url = Utils.createActionUrl("history", "get_recently_viewed", json("category" to section))
        request(url, success = {
            val recentlyViewedItems = JSONArray(it.stringValue).toJSONList().map {
                it["icon_url"] = findSectionIcon(it.optString("category", null))
                it
            }
            if (recentlyViewedItems.isNotEmpty()) {
                view?.showRecentlyViewed(recentlyViewedItems)
            } else {
                view?.showErrorView(mod.lang.emptyRecentlyViewed)
            }
        })
    }

    /**
     * if a recents list is currently showing, update it
     */
    fun refreshRecent() {
        // Only refreshes when the field is empty, the one state in which textChanged and
        // setSection show recents.
        val query = mQuery
        if (query == null || query.isBlank()) {
            showRecent()
        }
    }

    fun disableAutoComplete() {
        autoCompleteEnabled = false
    }
}
