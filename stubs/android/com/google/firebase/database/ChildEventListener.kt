// Stand-in for the Firebase Realtime Database client library's child listener
// (com.google.firebase.database.ChildEventListener): told of each existing child at once, then of
// children added, changed (anything under them) and removed, on the main thread. With key order
// nothing ever moves, and the stand-in never cancels, so onChildMoved and onCancelled aren't called.
package com.google.firebase.database

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
