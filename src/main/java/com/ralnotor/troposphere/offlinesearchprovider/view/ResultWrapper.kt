/*
 * Pairs a SearchResult with a flag marking it as section header.
 */
package com.ralnotor.troposphere.offlinesearchprovider.view

import com.ralnotor.troposphere.offlinesearchprovider.SearchResult

class ResultWrapper(val isSectionHeader: Boolean, val searchResult: SearchResult)
