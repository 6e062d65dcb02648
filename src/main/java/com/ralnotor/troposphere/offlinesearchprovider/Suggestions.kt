/*
 * Holds an optional font for suggestion rows, configured at the "suggestions.row_font" path.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class Suggestions {
    @ConfigFont(path = "suggestions.row_font", isOptional = true)
    lateinit var rowFont: Font
}
