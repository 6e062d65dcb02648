/*
 * Maps the module's configuration onto annotated fields: nested structs, one boolean flag, an
 * array of SearchSection and a base URL.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl

class Mod {
    @field:ConfigStruct(path = "recent_searches", isOptional = true)
    var recentSearches: RecentSearches? = null

    @field:ConfigStruct(path = "recently_viewed", isOptional = true)
    var recentlyViewed: RecentlyViewed? = null

    // read from the module's root, Lang's paths carry their own "lang." prefix
    @field:ConfigStruct(path = "", isOptional = true)
    lateinit var lang: Lang

    @field:ConfigStruct(path = "results", isOptional = true)
    var results: Results? = null

    /**
     * Reads a key nested inside the recent_searches section; its declared default false matches
     * the initializer.
     */
    @field:ConfigBoolean(path = "recent_searches.online_mode", defaultValue = false, isOptional = true)
    var onLineMode: Boolean = false

    @field:ConfigStruct(path = "suggestions", isOptional = true)
    var suggestions: Suggestions? = null

    @field:ConfigArray(path = "search_sections", classType = SearchSection::class, isOptional = true)
    var searchSections: List<SearchSection>? = null

    /**
     * The only annotation here without isOptional = true, so baseUrl is the one required entry.
     */
    @field:ConfigUrl(path = "base_url")
    lateinit var baseUrl: String
}
