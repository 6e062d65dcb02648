/*
 * Holds label texts bound through ConfigString annotations, each read from a path under the
 * lang.label prefix.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {

    @field:ConfigString(path = "lang.label.recently_viewed", isOptional = true)
    lateinit var recentlyViewed: String

    @field:ConfigString(path = "lang.label.recent_searches", isOptional = true)
    lateinit var recentSearches: String

    /**
     * Only this label declares a defaultValue; the other two, being lateinit, throw if read while
     * still unset.
     */
    @field:ConfigString(path = "lang.label.empty_recently_viewed", isOptional = true, defaultValue = "You currently have no previous search history")
    lateinit var emptyRecentlyViewed: String
}
