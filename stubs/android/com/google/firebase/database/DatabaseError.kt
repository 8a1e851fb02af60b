// Stand-in for the Firebase Realtime Database client library's error
// (com.google.firebase.database.DatabaseError). The in-memory database never fails or cancels, so
// the stand-in never makes one; the type exists for the listener signatures.
package com.google.firebase.database

class DatabaseError private constructor()
