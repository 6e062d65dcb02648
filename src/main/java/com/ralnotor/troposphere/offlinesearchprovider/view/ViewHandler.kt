/*
 * Binds a SearchResult to a row and loads its icon asynchronously through the web cache, acting as
 * the listener for that request. Each bind sets the label, clears the icon, cancels the row's
 * previous icon request and, when the URL from Utils.realUrl is non-null and non-empty, starts a
 * new one. requestFinished then puts the returned drawable into the icon view. Only the latest
 * request is kept in mIconRequest.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.offlinesearchprovider.R
import com.ralnotor.troposphere.offlinesearchprovider.Results
import com.ralnotor.troposphere.offlinesearchprovider.SearchResult
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.html.Html

class ViewHandler internal constructor(results: Results?, view: View) : WebCache.AsyncRequestAdapter() {

	private val mLabel: TextView = view.findViewById(R.id.label)
	private val mIcon: ImageView = view.findViewById(R.id.icon)
	/**
	 * Holds the latest icon request so the next bind can cancel it.
	 */
	private var mIconRequest: CacheRequest? = null

	init {
		val font = results?.rowFont
		// The font is set once for each row here, not on each bind.
		font?.setFont(mLabel)
	}

	fun setResult(result: SearchResult) {
		val label = result.label
		setLabel(label)
		// Clearing the drawable first keeps a recycled row from showing its previous icon while
		// the new one loads.
		resetIconView()
		// Cancels the icon request a recycled row made for its earlier result before starting the
		// new one.
		cancelOldRequest()
		launchImageRequest(Utils.realUrl(result.iconUrl, Config.getInitialUrl()))
	}

	private fun setLabel(label: String) {
		mLabel.text = Html.fromHtml(label)
	}

	private fun resetIconView() {
		mIcon.setImageDrawable(null)
	}

	private fun launchImageRequest(iconUrl: String?) {
		// A null or empty URL hides the icon and starts no request.
		if (!isIconUrlValid(iconUrl)) {
			mIcon.visibility = View.GONE
			return
		}
		mIconRequest = CacheRequest(iconUrl!!, this)
		mIconRequest!!.execute()
		mIcon.visibility = View.VISIBLE
	}

	private fun isIconUrlValid(iconUrl: String?): Boolean {
		return iconUrl != null && iconUrl.isNotEmpty()
	}

	private fun cancelOldRequest() {
		mIconRequest?.cancel()
	}

	override fun requestFinished(response: CacheResponse) {
		// The cast expects the cache to return a Drawable for an icon request.
		val drawable = response.value as Drawable
		mIcon.setImageDrawable(drawable)
	}
}
