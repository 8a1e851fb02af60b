// Stand-in for the Firebase Realtime Database client library (com.google.firebase.database). The
// database server can't be had here, so this is one in-memory JSON tree shared by the whole
// process (every user of a test lives in the same process and sees the same data). Writes apply at
// once; listener and completion callbacks are posted to the Android main thread, like the real
// client. Values read back: maps as java.util.HashMap<String, Any?>, whole numbers as Long, other
// numbers as Double, booleans and strings as themselves; children are in key order (integer keys
// first, then the rest as strings). clear() empties the tree and drops every listener, for tests.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    /** The root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    /** Stand-in only, for tests: deletes all data and removes every listener; queued callbacks are dropped. */
    fun clear() {
        synchronized(lock) {
            root = null
            generation++
            for (r in registrations) r.active = false
            registrations.clear()
        }
    }

    // ---- the tree ----
    // A node is null (absent), a leaf (String, Long, Double or Boolean) or a Branch. Nodes are never
    // changed once made: a write copies the branches along its path, so a snapshot just keeps its node.

    internal data class Branch(val children: TreeMap<String, Any>)

    private class Registration(
        val path: List<String>,
        val valueListener: ValueEventListener?,
        val childListener: ChildEventListener?,
        val once: Boolean
    ) {
        @Volatile
        var active = true
    }

    private val lock = Any()
    private var root: Any? = null
    @Volatile
    private var generation = 0
    private val registrations = ArrayList<Registration>()

    internal fun addValueListener(path: List<String>, listener: ValueEventListener, once: Boolean) {
        synchronized(lock) {
            val reg = Registration(path, listener, null, once)
            registrations.add(reg)
            val snapshot = DataSnapshot(DatabaseReference(this, path), nodeAt(root, path))
            deliver(reg) {
                if (once) {
                    reg.active = false
                    synchronized(lock) { registrations.remove(reg) }
                }
                listener.onDataChange(snapshot)
            }
        }
    }

    internal fun addChildListener(path: List<String>, listener: ChildEventListener) {
        synchronized(lock) {
            val reg = Registration(path, null, listener, false)
            registrations.add(reg)
            val node = nodeAt(root, path)
            if (node is Branch) {
                var previous: String? = null
                for ((key, child) in node.children) {
                    val snapshot = DataSnapshot(DatabaseReference(this, path + key), child)
                    val prev = previous
                    deliver(reg) { listener.onChildAdded(snapshot, prev) }
                    previous = key
                }
            }
        }
    }

    internal fun removeListener(path: List<String>, listener: Any) {
        synchronized(lock) {
            val iterator = registrations.iterator()
            while (iterator.hasNext()) {
                val reg = iterator.next()
                if (reg.path == path && (reg.valueListener === listener || reg.childListener === listener)) {
                    reg.active = false
                    iterator.remove()
                }
            }
        }
    }

    /** Sets each (path, value) in one step, raises the events, then completes. */
    internal fun write(
        writes: List<Pair<List<String>, Any?>>,
        ref: DatabaseReference,
        listener: DatabaseReference.CompletionListener?
    ): Task<Void> {
        val normalized = writes.map { (path, value) -> path to normalize(value, path) }
        val source = TaskCompletionSource<Void>()
        synchronized(lock) {
            val before = root
            var after = before
            for ((path, value) in normalized) after = setAt(after, path, 0, value)
            root = after
            val touched = registrations.filter { reg ->
                !reg.once && normalized.any { (path, _) -> related(reg.path, path) }
            }
            // Child events first, then value events, in registration order.
            for (reg in touched) {
                val childListener = reg.childListener ?: continue
                childEvents(reg, childListener, nodeAt(before, reg.path), nodeAt(after, reg.path))
            }
            for (reg in touched) {
                val valueListener = reg.valueListener ?: continue
                val old = nodeAt(before, reg.path)
                val new = nodeAt(after, reg.path)
                if (old != new) {
                    val snapshot = DataSnapshot(DatabaseReference(this, reg.path), new)
                    deliver(reg) { valueListener.onDataChange(snapshot) }
                }
            }
            val gen = generation
            post {
                if (gen == generation) listener?.onComplete(null, ref)
                source.trySetResult(null)
            }
        }
        return source.task
    }

    private fun childEvents(reg: Registration, listener: ChildEventListener, old: Any?, new: Any?) {
        val oldChildren = (old as? Branch)?.children ?: TreeMap(KEY_ORDER)
        val newChildren = (new as? Branch)?.children ?: TreeMap(KEY_ORDER)
        val path = reg.path
        for ((key, child) in oldChildren) {
            if (!newChildren.containsKey(key)) {
                val snapshot = DataSnapshot(DatabaseReference(this, path + key), child)
                deliver(reg) { listener.onChildRemoved(snapshot) }
            }
        }
        for ((key, child) in newChildren) {
            if (!oldChildren.containsKey(key)) {
                val snapshot = DataSnapshot(DatabaseReference(this, path + key), child)
                val previous = newChildren.lowerKey(key)
                deliver(reg) { listener.onChildAdded(snapshot, previous) }
            }
        }
        for ((key, child) in newChildren) {
            val oldChild = oldChildren[key]
            if (oldChild != null && oldChild != child) {
                val snapshot = DataSnapshot(DatabaseReference(this, path + key), child)
                val previous = newChildren.lowerKey(key)
                deliver(reg) { listener.onChildChanged(snapshot, previous) }
            }
        }
    }

    private fun deliver(reg: Registration, callback: () -> Unit) {
        val gen = generation
        post { if (reg.active && gen == generation) callback() }
    }

    private fun post(runnable: () -> Unit) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    companion object {
        private val instance = FirebaseDatabase()

        /**
         * Needs no FirebaseApp, unlike the real getInstance, which throws IllegalStateException
         * when no default FirebaseApp is initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        /** Key order: keys that are 32-bit integers first, by number, then the rest as strings. */
        internal val KEY_ORDER: Comparator<String> = Comparator { a, b ->
            val ia = intKey(a)
            val ib = intKey(b)
            when {
                ia != null && ib != null -> ia.compareTo(ib)
                ia != null -> -1
                ib != null -> 1
                else -> a.compareTo(b)
            }
        }

        private val INT_KEY = Regex("-?(0|[1-9][0-9]{0,9})")

        private fun intKey(key: String): Int? =
            if (key != "-0" && INT_KEY.matches(key)) key.toLongOrNull()?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() else null

        internal fun nodeAt(root: Any?, path: List<String>): Any? {
            var node = root
            for (key in path) node = (node as? Branch)?.children?.get(key) ?: return null
            return node
        }

        private fun setAt(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
            if (index == path.size) return value
            val child = setAt((node as? Branch)?.children?.get(path[index]), path, index + 1, value)
            if (node !is Branch && child == null) return node // deleting something that isn't there
            val children = if (node is Branch) TreeMap(node.children) else TreeMap(KEY_ORDER)
            if (child == null) children.remove(path[index]) else children[path[index]] = child
            return if (children.isEmpty()) null else Branch(children)
        }

        /** Whether a write at one path can change what is at the other: one contains the other. */
        private fun related(a: List<String>, b: List<String>): Boolean {
            val n = minOf(a.size, b.size)
            for (i in 0 until n) if (a[i] != b[i]) return false
            return true
        }

        /** A value as the tree keeps it; empty maps become null (nothing), as in the real database. */
        private fun normalize(value: Any?, path: List<String>): Any? = when (value) {
            // Lists and plain objects, which the real client stores as integer-keyed children and
            // as bean properties, are refused here. Bad values and keys raise
            // IllegalArgumentException, where the real client throws DatabaseException.
            null -> null
            is String, is Boolean -> value
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            is Number -> {
                val d = value.toDouble()
                require(!d.isNaN() && !d.isInfinite()) { "Invalid number $value at /${path.joinToString("/")}" }
                if (d == Math.rint(d) && Math.abs(d) <= 9.007199254740992E15) d.toLong() else d
            }
            is Map<*, *> -> {
                val children = TreeMap<String, Any>(KEY_ORDER)
                for ((k, v) in value) {
                    require(k is String) { "Map keys must be strings, got $k at /${path.joinToString("/")}" }
                    // Special keys such as ".sv" (which ServerValue.TIMESTAMP uses), ".priority"
                    // and ".value" fail this check, where the real client gives them their special
                    // meaning.
                    checkKey(k)
                    val child = normalize(v, path + k)
                    if (child != null) children[k] = child
                }
                if (children.isEmpty()) null else Branch(children)
            }
            else -> throw IllegalArgumentException(
                "The in-memory database stand-in stores strings, booleans, numbers and maps, not " +
                    "${value.javaClass.name} (at /${path.joinToString("/")})"
            )
        }

        internal fun checkKey(key: String) {
            require(key.isNotEmpty() && key.none { it in ".#$[]/" || it.code < 32 || it.code == 127 }) {
                "Invalid Firebase Database key: \"$key\". Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'"
            }
        }

        /** A node as the app reads it: maps become new HashMaps, leaves stay as they are. */
        internal fun toJava(node: Any?): Any? = when (node) {
            is Branch -> {
                // Children keyed 0, 1, 2 and so on always come back as a map here, never as the
                // List the real client makes of such array-like data.
                val map = HashMap<String, Any?>()
                for ((k, v) in node.children) map[k] = toJava(v)
                map
            }
            else -> node
        }
    }
}
