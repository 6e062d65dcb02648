/*
 * Declares the header and row fonts of the recently-viewed list, bound through @ConfigFont to
 * recently_viewed config paths; only the row font is marked optional.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class RecentlyViewed {
    @ConfigFont(path = "recently_viewed.header_font")
    lateinit var headerFont: Font

    @ConfigFont(isOptional = true, path = "recently_viewed.row_font")
    lateinit var rowFont: Font
}
