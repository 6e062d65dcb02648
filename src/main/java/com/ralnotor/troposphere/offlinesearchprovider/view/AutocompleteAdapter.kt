/*
 * Feeds autocomplete terms to a ListView, one TextView per row showing the result's label. Each
 * row is painted with the adapter's background color and the optional suggestions font.
 * updateResults swaps the backing list and notifies the list so the rows are rebuilt.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ralnotor.troposphere.offlinesearchprovider.AutocompleteResult
import com.ralnotor.troposphere.offlinesearchprovider.Mod
import com.ralnotor.troposphere.offlinesearchprovider.R

internal class AutocompleteAdapter(private val mod: Mod, private var mAutocompleteResults: List<AutocompleteResult>) : BaseAdapter() {
    /**
     * Is applied to each row when it is bound, so it must be set before rows are drawn. The value
     * 0 is transparent.
     */
    var itemBackgroundColor: Int = 0

    fun updateResults(autocompleteResults: List<AutocompleteResult>) {
        mAutocompleteResults = autocompleteResults
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mAutocompleteResults.size
    }

    override fun getItem(position: Int): AutocompleteResult {
        return mAutocompleteResults[position]
    }

    override fun getItemId(position: Int): Long {
        // Positions serve as ids, so an id refers to a different term after updateResults.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.autocomplete_item, parent, false)
        // A recycled view is reused as is. The cast relies on the root of autocomplete_item being
        // a TextView.
        val textView = view as TextView
        textView.setBackgroundColor(itemBackgroundColor)
        textView.text = getItem(position).label

        // Skipped when there are no suggestions settings or no font, so the row keeps its layout
        // font.
        mod.suggestions?.rowFont?.setFont(textView)
        return view
    }
}
