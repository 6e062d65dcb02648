/*
 * Shows the offline search panel, where the show methods keep exactly one of three views visible:
 * the results list, the error text or the autocomplete list. The context must be the
 * OfflineSearchProviderController. Through it the view gets the mod, the search bar background,
 * URL handling and searching. Clicks in both lists arrive at onItemClick and are dispatched by the
 * type of the clicked item. setEditText must be called before setSearchText, which dereferences
 * the stored field.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.ralnotor.troposphere.offlinesearchprovider.AutocompleteResult
import com.ralnotor.troposphere.offlinesearchprovider.HistoryItem
import com.ralnotor.troposphere.offlinesearchprovider.OfflineSearchProviderController
import com.ralnotor.troposphere.offlinesearchprovider.R
import com.ralnotor.troposphere.offlinesearchprovider.SearchResult
import com.ralnotor.troposphere.utils.Utils

import org.jsonmap.JSONObject

class OfflineSearchView(context: Context) : LinearLayout(context), AdapterView.OnItemClickListener {
    /**
     * The cast fails at construction if the context is not the controller.
     */
    private val controller: OfflineSearchProviderController = context as OfflineSearchProviderController
    private val mResults: ListView
    private val mErrorView: TextView
    private val mAutocomplete: ListView

    /**
     * Setting 0 also hides the dividers of both lists, while a nonzero value leaves the dividers
     * alone. The color reaches the adapters and the error view only the next time they are shown.
     */
    var itemBackgroundColor: Int = 0
        set(value) {
            field = value

            if (value == 0) {
                mResults.divider = ColorDrawable(Color.TRANSPARENT)
                mResults.dividerHeight = 0

                mAutocomplete.divider = ColorDrawable(Color.TRANSPARENT)
                mAutocomplete.dividerHeight = 0
            }
        }

    /**
     * The adapters are kept between calls so new results reuse them. clear drops only the
     * autocomplete adapter.
     */
    private var mAutocompleteAdapter: AutocompleteAdapter? = null
    private var mSearchResultsAdapter: SearchResultsAdapter? = null
    private var mSearchView: EditText? = null

    init {
        // Inflating into this layout has to happen before the findViewById calls that assign the
        // view fields.
        LayoutInflater.from(context).inflate(R.layout.offline_search_view, this)
        mResults = findViewById(R.id.results)
        mResults.onItemClickListener = this
        mErrorView = findViewById(R.id.error)
        mAutocomplete = findViewById(R.id.autocomplete)
        mAutocomplete.onItemClickListener = this
    }

    /*** Recently Viewed  */
    fun showRecentlyViewed(recentlyViewed: List<JSONObject>) {
        // Builds a new adapter on each call. Its JSON items are opened by their "url" in
        // onItemClick.
        val adapter = RecentlyViewedAdapter(controller.mod, recentlyViewed)
        mResults.adapter = adapter
        showResultsView()
    }

    /*** Recent searches  */
    fun showRecentSearches(history: List<HistoryItem>) {
        // An empty history shows a message instead of an empty list.
        if (history.isEmpty()) {
            showErrorView("You currently have no previous search history")
        } else {
            // Removal requests from a row go through onClearRecentSearchItem to the controller.
            val recentSearchesAdapter = RecentSearchesAdapter(controller.mod, history, this::onClearRecentSearchItem)
            mResults.adapter = recentSearchesAdapter
            showResultsView()
        }
    }

    private fun onClearRecentSearchItem(item: HistoryItem) {
        controller.clearRecentSearchItem(item)
    }

    /*** AutoSuggest */
    fun showAutoSuggestResults(results: List<AutocompleteResult>) {
        updateAutoCompleteAdapter(results)
        // The color is copied to the adapter on every call, so a changed itemBackgroundColor
        // applies to the next set of suggestions.
        mAutocompleteAdapter?.itemBackgroundColor = itemBackgroundColor
        mAutocomplete.adapter = mAutocompleteAdapter
        showAutocompleteView()
        // While suggestions are shown, only the top corners of the search bar stay rounded.
        updateBackground(false)
    }

    private fun showAutocompleteView() {
        mErrorView.visibility = View.GONE
        mAutocomplete.visibility = View.VISIBLE
        mResults.visibility = View.GONE
    }

    private fun updateAutoCompleteAdapter(autocompleteResults: List<AutocompleteResult>) {
        if (mAutocompleteAdapter == null) {
            mAutocompleteAdapter = AutocompleteAdapter(controller.mod, autocompleteResults)
        } else {
            mAutocompleteAdapter!!.updateResults(autocompleteResults)
        }
    }

    /*** Search Results  */
    fun showSearchResults(results: List<Any>) {
        if (results.isEmpty()) {
            // No results shows the default "No search results" text.
            showErrorView()
        } else {
            updateSearchResultsAdapter(results)
            mSearchResultsAdapter?.itemBackgroundColor = itemBackgroundColor
            mResults.adapter = mSearchResultsAdapter
            showResultsView()
        }
        // Runs in both branches, so the bar squares its bottom corners even when there are no
        // results.
        updateBackground(false)
    }

    private fun showResultsView() {
        mErrorView.visibility = View.GONE
        mResults.visibility = View.VISIBLE
        mAutocomplete.visibility = View.GONE
    }

    private fun updateSearchResultsAdapter(searchResults: List<Any>) {
        if (mSearchResultsAdapter == null) {
            mSearchResultsAdapter = SearchResultsAdapter(controller.mod, searchResults)
        } else {
            mSearchResultsAdapter!!.updateResults(searchResults)
        }
    }

    /*** Error  */
    fun showErrorView(error: String = "No search results") {
        mErrorView.visibility = View.VISIBLE
        mResults.visibility = View.GONE
        mAutocomplete.visibility = View.GONE
        mErrorView.text = error
        mErrorView.setBackgroundColor(itemBackgroundColor)
    }

    /*** Clear  */
    fun clear() {
        mResults.visibility = View.GONE
        mResults.adapter = null
        mErrorView.visibility = View.GONE
        // Dropping the adapter makes the next call to showAutoSuggestResults build a new one. The
        // results adapter survives and is rebound later.
        mAutocompleteAdapter = null
        mAutocomplete.visibility = View.GONE
        updateBackground(true)
    }

    private fun updateBackground(isSearchBarEmpty: Boolean) {
        val searchBarBackground = controller.barBackground
        val background = controller.backgroundView
        // Nothing changes unless the controller has both a bar background and a background view.
        if (searchBarBackground != null && background != null) {
            val radius = Utils.dp2px(3).toFloat()
            if (isSearchBarEmpty) {
                searchBarBackground.setCornerRadius(radius)
            } else {
                // With a 3dp radius r, the eight values are x/y pairs per corner starting at the
                // top-left, so r, r, r, r rounds the two top corners and the zeros square the
                // bottom ones.
                val radii = floatArrayOf(
                        radius, radius, radius, radius,
                        0f, 0f, 0f, 0f
                )
                searchBarBackground.setCornerRadii(radii)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = parent.adapter.getItem(position)
        // A suggestion fills the search box and runs a search. A search result or JSON entry opens
        // a URL and ends the search. A history item goes to the controller.
        when (item) {
            is AutocompleteResult -> setSearchText(item.label!!)
            is SearchResult -> {
                jumpToResult(item)
                controller.endSearch()
            }
            is JSONObject -> {
                // A JSON entry without a url returns early and leaves the search open.
                val url = item.optString("url", null) ?: return
                controller.processUrl(url)
                controller.endSearch()
            }
            is HistoryItem -> {
                controller.setHistoryItem(item)
            }
        }
    }

    fun setSearchText(text: String) {
        // Autocomplete is switched off before the text changes. The cursor is then placed at the
        // end, and the search runs on the full text.
        controller.disableAutoComplete()
        mSearchView!!.setText(text)
        mSearchView!!.setSelection(text.length)
        controller.search(text)
    }

    private fun jumpToResult(result: SearchResult) {
        // The result's url is resolved against the controller's base URL before it is processed.
        controller.processUrl(Utils.realUrl(result.url, controller.baseUrl))
    }

    fun setEditText(editText: EditText?) {
        mSearchView = editText
    }
}
