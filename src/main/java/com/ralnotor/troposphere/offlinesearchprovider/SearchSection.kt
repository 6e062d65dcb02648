/*
 * A search section with an id, a title and an icon URL, read from the JSON fields "id", "title"
 * and "icon_url".
 */
package com.ralnotor.troposphere.offlinesearchprovider

import org.jsonmap.JSONObject

class SearchSection(val id: String, val title: String, val iconUrl: String) {
    constructor(json: JSONObject) : this(json.getString("id"), json.getString("title"), json.getString("icon_url"))
}
