/*
 * Feeds a ListView with a fixed header row at position 0, followed by one row for each
 * HistoryItem, where each row has a clear control. getView sends position 0 to the header path and
 * every later position to the result path. Each path inflates a layout only when the ListView
 * passes no recycled view. Each result row keeps a RecentlySearchItemViewHandler in its tag; the
 * handler is built once at inflation and reused to bind whichever item the row shows next.
 * itemBackgroundColor is applied only at inflation, so changing it later reaches only rows
 * inflated afterwards.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralnotor.troposphere.offlinesearchprovider.HistoryItem
import com.ralnotor.troposphere.offlinesearchprovider.Mod
import com.ralnotor.troposphere.offlinesearchprovider.R

class RecentSearchesAdapter(private val mod: Mod,
								   private var items: List<HistoryItem>,
								   private val onItemClear: (HistoryItem) -> Unit): BaseAdapter() {

	/**
	 * ARGB color set on each newly inflated row; the default 0 is fully transparent.
	 */
	var itemBackgroundColor = 0

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		return (if (position == 0) getHeaderView(convertView, parent) else getResultView(position, convertView, parent))
	}

	private fun getHeaderView(convertView: View?, parent: ViewGroup): View {
		// The ListView passes back only a view of the same type, and the header has its own type,
		// so a recycled view here is a former header and the TextView cast holds.
		var convertView = convertView
		if (convertView == null) {
			convertView = createHeaderView(parent)
		}
		val text = convertView as TextView
		// Font and title are applied on every bind, not only at inflation; a null recentSearches
		// or headerFont leaves the layout's own font.
		mod.recentSearches?.headerFont?.setFont(text)
		text.text = mod.lang.recentSearches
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
		val view = inflater.inflate(R.layout.recent_search_item, parent, false)
		view.setBackgroundColor(itemBackgroundColor)
		val font = mod.recentSearches?.rowFont
		// The handler holds the row's child views and the clear callback, so rebinding a recycled
		// row does no view lookups.
		view.tag = RecentlySearchItemViewHandler(view, font, onItemClear)
		return view
	}

	private fun updateView(position: Int, view: View) {
		// The tag was set in createResultView, so every result row carries its handler.
		val viewHandler = view.tag as RecentlySearchItemViewHandler
		val item = getItem(position)
		viewHandler.setResult(item)
	}

	override fun getItemViewType(position: Int): Int {
		return if (position == 0) TYPE_HEADER else TYPE_ITEM
	}

	override fun getCount(): Int {
		// One extra slot for the header: three history items give a count of 4.
		return items.size + 1
	}

	override fun getItem(position: Int): HistoryItem {
		// Shifts by one to skip the header: position 1 maps to items[0]. The result path calls
		// this only for positions above 0.
		return items[position - 1]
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

	override fun isEnabled(position: Int): Boolean {
		// Only the header is disabled, so it takes no clicks or selection; areAllItemsEnabled
		// returning false makes the ListView ask per position.
		return position > 0
	}

	companion object {
		private val TYPE_HEADER = 0
		private val TYPE_ITEM = 1

		/**
		 * Two types give header and result rows separate recycling pools.
		 */
		private val VIEW_TYPE_COUNT = 2
	}
}
