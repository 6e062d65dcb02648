/*
 * Binds one recent-search row: the query as HTML-rendered text, an icon shown only when the item
 * has a URL, and a clear control that passes the row's HistoryItem to the callback.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.offlinesearchprovider.HistoryItem
import com.ralnotor.troposphere.offlinesearchprovider.R
import com.ralnotor.troposphere.utils.BindingAdapters
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.html.Html

class RecentlySearchItemViewHandler(view: View, private val textFont: Font?, private val onItemClear: (HistoryItem) -> Unit) {

	private val mLabel: TextView = view.findViewById(R.id.label)
	private val mIcon: ImageView = view.findViewById(R.id.icon)
	private val mClear: View = view.findViewById(R.id.clear)

	fun setResult(result: HistoryItem) {
		setLabel(result.query)

		val iconUrl = result.iconUrl

		if (iconUrl == null) {
			mIcon.visibility = View.GONE
		} else {
			mIcon.visibility = View.VISIBLE
			BindingAdapters.setImageUrl(mIcon, iconUrl, false)
		}

		// The listener is replaced on each bind, so a recycled row reports the item it shows now
		// rather than an earlier one.
		mClear.setOnClickListener {
			onItemClear(result)
		}
	}

	private fun setLabel(label: String) {
		mLabel.text = Html.fromHtml(label)
		// A null font leaves the layout's font on the label.
		textFont?.setFont(mLabel)
	}


}
