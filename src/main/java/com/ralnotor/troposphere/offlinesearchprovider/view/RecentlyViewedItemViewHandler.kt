/*
 * Binds a recently viewed JSON entry to a result row: its "title" as an HTML-rendered label in the
 * optional font, and an icon loaded from "icon_url" or hidden when that value is null.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.offlinesearchprovider.R
import com.ralnotor.troposphere.utils.BindingAdapters
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.html.Html
import org.jsonmap.JSONObject

class RecentlyViewedItemViewHandler internal constructor(view: View, private val textFont: Font?) {

	private val mLabel: TextView = view.findViewById(R.id.label)
	private val mIcon: ImageView = view.findViewById(R.id.icon)

	fun setResult(result: JSONObject) {
		val label = result.getString("title")
		setLabel(label)

		val iconUrl = result.optString("icon_url", null)

		if (iconUrl == null) {
			// GONE removes the icon from the layout, so it takes no space.
			mIcon.visibility = View.GONE
		} else {
			mIcon.visibility = View.VISIBLE
			BindingAdapters.setImageUrl(mIcon, iconUrl, false)
		}
	}

	private fun setLabel(label: String) {
		// A null font leaves the layout's font on the label.
		mLabel.text = Html.fromHtml(label)
		textFont?.setFont(mLabel)
	}


}
