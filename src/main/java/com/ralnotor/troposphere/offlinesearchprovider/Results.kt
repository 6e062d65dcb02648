/*
 * Holds an optional font for result rows, configured at the "results.row_font" path.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class Results {
    @ConfigFont(path = "results.row_font", isOptional = true)
    lateinit var rowFont: Font
}
