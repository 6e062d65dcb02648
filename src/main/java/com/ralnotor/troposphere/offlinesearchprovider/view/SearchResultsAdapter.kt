/*
 * Feeds a ListView from a mixed list in which SearchResult entries become result rows and every
 * other entry becomes a section header showing its toString text. isResult checks an entry's type,
 * and that check decides the view type, the enabled state and which inflate-and-bind path getView
 * takes. Result rows keep a ViewHandler in their tag for rebinding on reuse. updateResults swaps
 * in a whole new list and asks the ListView to redraw.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralnotor.troposphere.offlinesearchprovider.Mod
import com.ralnotor.troposphere.offlinesearchprovider.R
import com.ralnotor.troposphere.offlinesearchprovider.SearchResult

class SearchResultsAdapter(private val mod: Mod, private var items: List<Any>) : BaseAdapter() {

	var itemBackgroundColor = 0

	fun updateResults(searchResults: List<Any>) {
		// The list is held by reference; notifyDataSetChanged makes the ListView query the count
		// and the rows again.
		items = searchResults
		notifyDataSetChanged()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		return (if (isResult(position)) getResultView(position, convertView, parent) else
			getHeaderView(position, convertView, parent))
	}

	private fun isResult(position: Int): Boolean {
		// Any entry that is not a SearchResult, whatever its type, counts as a header.
		return items[position] is SearchResult
	}

	private fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		// The view type keeps header and result views apart, so a recycled view here is a header
		// and the TextView cast holds.
		if (convertView == null) {
			convertView = createHeaderView(parent)
		}
		val text = convertView as TextView
		// Headers display the entry's toString, so a String entry shows its own text.
		text.text = getItem(position).toString()
		return convertView
	}

	private fun createHeaderView(parent: ViewGroup): View {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.section_header_item, parent, false)
		view.setBackgroundColor(itemBackgroundColor)
		return view
	}

	private fun getResultView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		if (convertView == null) {
			convertView = createResultView(parent)
		}
		updateView(position, convertView)
		return convertView
	}

	private fun createResultView(parent: ViewGroup): View {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.search_result_item, parent, false)
		view.setBackgroundColor(itemBackgroundColor)
		// mod.results supplies the row font, which ViewHandler applies once at construction.
		view.tag = ViewHandler(mod.results, view)
		return view
	}

	private fun updateView(position: Int, view: View) {
		val viewHandler = view.tag as ViewHandler
		// The cast holds because getView takes this path only when isResult is true.
		val item = getItem(position) as SearchResult
		viewHandler.setResult(item)
	}

	override fun getItemViewType(position: Int): Int {
		// Results use view type 0, section headers use view type 1
		return if (isResult(position)) 0 else 1
	}

	override fun getCount(): Int {
		// There is no offset: headers are entries in the list itself, unlike the header row in the
		// other adapters.
		return items.size
	}

	override fun getItem(position: Int): Any {
		return items[position]
	}

	override fun isEnabled(position: Int): Boolean {
		// Header entries are disabled, so only result rows take clicks.
		return isResult(position)
	}

	override fun areAllItemsEnabled(): Boolean {
		return false
	}


	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getViewTypeCount(): Int {
		return VIEW_TYPE_COUNT
	}

	companion object {
		private val TYPE_HEADER = 0
		private val TYPE_ITEM = 1

		private val VIEW_TYPE_COUNT = 2
	}
}
