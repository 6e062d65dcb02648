/*
 * Mirrors the recent-search history between the local SearchHistory and the Firebase Realtime
 * Database node search/<uid>/recent_searches, and only when mod.onLineMode is set. It listens on
 * the signed-in user's node and moves that listener whenever the auth state changes. Incoming
 * "items" children become HistoryItem lists, are saved locally, and the controller's recents are
 * refreshed; sync(history) writes the local list back with a timestamp.
 */
package com.ralnotor.troposphere.offlinesearchprovider

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.ralnotor.troposphere.utils.json

class OnlineHistory(private val controller: OfflineSearchProviderController) : ChildEventListener {
    private var database = FirebaseDatabase.getInstance().reference
    /**
     * Uid whose node currently has this listener attached, or null when none is attached.
     */
    private var userId: String? = null

    /**
     * Attaches at once for an already signed-in user; the auth listener covers sign-in, sign-out
     * and user changes afterwards.
     */
    init {
        if (controller.mod.onLineMode) {
            this.userId = FirebaseAuth.getInstance().currentUser?.uid
            val uid = userId
            if (uid != null) {
                getRecentSearchesDatabase(uid).addChildEventListener(this)
            }
            FirebaseAuth.getInstance().addAuthStateListener { onLoginSessionChanged() }
        }
    }

    private fun getRecentSearchesDatabase(userId: String): DatabaseReference {
        return database.child("search").child(userId).child("recent_searches")
    }

    /**
     * Example: with user A attached, a sign-out removes A's listener and stores null; a sign-in as
     * B removes A's listener and attaches to B's node.
     */
    private fun onLoginSessionChanged() {
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        // The same user again keeps the listener already on their node.
        if (userId == this.userId)
            return
        if (userId == null) {
            if (this.userId != null) {
                getRecentSearchesDatabase(this.userId!!).removeEventListener(this)
            }
        } else {
            // Another user's sign-in also detaches the previous user's listener.
            this.userId?.let { getRecentSearchesDatabase(it).removeEventListener(this) }
            getRecentSearchesDatabase(userId).addChildEventListener(this)
        }
        this.userId = userId
    }

    override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
        sync(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
        sync(dataSnapshot)
    }

    /**
     * Only the "items" child is handled. Each list entry becomes a HistoryItem whose missing
     * section is read as "global"; a non-list value saves an empty history.
     */
    private fun sync(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.key == "items") {
            var items = dataSnapshot.value
            if (items is List<*>) {
                items = items.map { item ->
                    item as Map<String, String?>
                    val section = item["section"] ?: "global"
                    val term = item["term"] as String
                    HistoryItem(term, section, controller.findSectionIcon(section))
                }
            } else {
                items = emptyList<HistoryItem>()
            }
            SearchHistory(controller.prefs(), this).save(items)
            controller.refreshRecent()
        }
    }

    /**
     * Removing the "items" child clears the local history too.
     */
    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.key == "items") {
            SearchHistory(controller.prefs(), this).save(emptyList())
            controller.refreshRecent()
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }

    /**
     * The whole node is replaced. A "global" section is written as null, which the listener reads
     * back as "global".
     */
    fun sync(history: List<HistoryItem>) {
        println("sync: history ${history.size}")
        val uid = userId
        if (uid != null) {
            val items = history.map {
                json("term" to it.query, "section" to if (it.section == "global") null else it.section)
            }
            val onlineHistory = json("items" to items, "timestamp" to timestamp())
            getRecentSearchesDatabase(uid).setValue(onlineHistory)
        }
    }

    /**
     * Whole seconds, rounded down; 5999 ms gives 5.
     */
    private fun timestamp(): Long = System.currentTimeMillis() / 1000
}
