// Stand-in for the Firebase Realtime Database client library's reference
// (com.google.firebase.database.DatabaseReference): a path in the in-memory tree kept by
// FirebaseDatabase. push() makes keys like the real client's (creation time, then random
// characters, in an alphabet that sorts as ASCII), so sorting keys sorts them by creation.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    internal val path: List<String>
) {

    interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    /** The last key of the path; null at the root. */
    val key: String?
        get() = path.lastOrNull()

    /** The reference one level up; null at the root. */
    val parent: DatabaseReference?
        get() = if (path.isEmpty()) null else DatabaseReference(database, path.dropLast(1))

    /** A reference under this one; [pathString] may hold several keys separated by '/'. */
    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + split(pathString))

    /** A child with a new unique, time-ordered key. */
    fun push(): DatabaseReference = DatabaseReference(database, path + PushKeys.next())

    /** Replaces the data here with [value]; null deletes it. */
    fun setValue(value: Any?): Task<Void> = database.write(listOf(path to value), this, null)

    fun setValue(value: Any?, listener: CompletionListener?) {
        database.write(listOf(path to value), this, listener)
    }

    /** Sets each relative path of [update] to its value (null deletes), leaving other children alone. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        val writes = update.map { (relative, value) -> (path + split(relative)) to value }
        for (a in writes) for (b in writes) {
            val inside = a !== b && a.first.size <= b.first.size && b.first.subList(0, a.first.size) == a.first
            require(!inside) {
                "Path /${a.first.joinToString("/")} is an ancestor of /${b.first.joinToString("/")} in the same update"
            }
        }
        return database.write(writes, this, null)
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addValueListener(path, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.addValueListener(path, listener, once = true)
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.addChildListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.removeListener(path, listener)
    }

    fun removeEventListener(listener: ChildEventListener) {
        database.removeListener(path, listener)
    }

    override fun equals(other: Any?): Boolean =
        other is DatabaseReference && other.database === database && other.path == path

    override fun hashCode(): Int = path.hashCode()

    /**
     * The real toString gives the full URL with the database host; this gives only the path, and
     * "/" at the root.
     */
    override fun toString(): String = "/" + path.joinToString("/")

    private companion object {
        fun split(pathString: String): List<String> {
            val keys = pathString.split('/').filter { it.isNotEmpty() }
            // A bad key raises IllegalArgumentException here, where the real client throws
            // DatabaseException.
            keys.forEach { FirebaseDatabase.checkKey(it) }
            return keys
        }
    }
}

/** Push keys: 8 characters of milliseconds, then 12 random ones, bumped by one within the same millisecond. */
private object PushKeys {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()
    private var lastTime = 0L
    private val lastRandom = IntArray(12)

    @Synchronized
    fun next(): String {
        var now = maxOf(System.currentTimeMillis(), lastTime)
        if (now == lastTime) {
            var i = 11
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0
                i--
            }
            if (i >= 0) lastRandom[i]++ else now++ // all 12 overflowed: move on a millisecond
        }
        if (now != lastTime) for (i in 0 until 12) lastRandom[i] = random.nextInt(64)
        lastTime = now
        val key = CharArray(20)
        var t = now
        for (i in 7 downTo 0) {
            key[i] = CHARS[(t % 64).toInt()]
            t /= 64
        }
        for (i in 0 until 12) key[8 + i] = CHARS[lastRandom[i]]
        return String(key)
    }
}
