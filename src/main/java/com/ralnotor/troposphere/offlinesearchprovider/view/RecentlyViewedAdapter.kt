/*
 * Feeds a ListView with a header row at position 0 followed by one row for each recently viewed
 * JSON object. getView sends position 0 to the header path and later positions to the result path.
 * Each path inflates a layout only when no recycled view is given. Result rows reuse the search
 * result layout and keep a RecentlyViewedItemViewHandler in their tag for rebinding.
 * itemBackgroundColor is applied only when a row is inflated.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralnotor.troposphere.offlinesearchprovider.Mod
import com.ralnotor.troposphere.offlinesearchprovider.R
import org.jsonmap.JSONObject

class RecentlyViewedAdapter(private val mod: Mod,
							private var items: List<JSONObject>) : BaseAdapter() {

	var itemBackgroundColor = 0

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		return (if (position == 0) getHeaderView(convertView, parent) else getResultView(position, convertView, parent))
	}

	private fun getHeaderView(convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		if (convertView == null) {
			convertView = createHeaderView(parent)
		}
		// The header has its own view type, so a recycled view here is a former header and the
		// cast holds.
		val text = convertView as TextView
		// Font and title come from the mod on each bind; a null recentlyViewed config keeps the
		// layout's font.
		mod.recentlyViewed?.headerFont?.setFont(text)
		text.text = mod.lang.recentlyViewed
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
		val font = mod.recentlyViewed?.rowFont
		// The row font is handed to the handler once, and the handler applies it on each bind.
		view.tag = RecentlyViewedItemViewHandler(view, font)
		return view
	}

	private fun updateView(position: Int, view: View) {
		// createResultView set this tag, so every result row carries its handler.
		val viewHandler = view.tag as RecentlyViewedItemViewHandler
		val item = getItem(position)
		viewHandler.setResult(item)
	}

	override fun getItemViewType(position: Int): Int {
		return if (position == 0) TYPE_HEADER else TYPE_ITEM
	}

	override fun getCount(): Int {
		// Adds the header slot: two viewed items give a count of 3.
		return items.size + 1
	}

	override fun getItem(position: Int): JSONObject {
		// Offset by one for the header, so position 1 reads items[0]; the result path calls this
		// only above 0.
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
		// Disables only the header; areAllItemsEnabled returning false makes the ListView check
		// each position.
		return position > 0
	}

	companion object {
		private val TYPE_HEADER = 0
		private val TYPE_ITEM = 1

		private val VIEW_TYPE_COUNT = 2
	}
}
