// Stand-in for the Firebase Realtime Database client library's value listener
// (com.google.firebase.database.ValueEventListener): told the data at a path at once, then after
// every change at or under it, on the main thread. onCancelled is never called by the stand-in.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
