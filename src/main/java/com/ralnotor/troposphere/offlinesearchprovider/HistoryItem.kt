/*
 * Holds one history entry: its query, optional section and icon URL.
 */
package com.ralnotor.troposphere.offlinesearchprovider

class HistoryItem(
    val query: String,
    val section: String?,
    val iconUrl: String?
)
