/*
 * Declares the header and row fonts of the recent-searches list, bound through @ConfigFont to
 * recent_searches config paths; only the row font is marked optional.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class RecentSearches {
    @ConfigFont(path = "recent_searches.header_font")
    lateinit var headerFont: Font

    @ConfigFont(isOptional = true, path = "recent_searches.row_font")
    lateinit var rowFont: Font
}
