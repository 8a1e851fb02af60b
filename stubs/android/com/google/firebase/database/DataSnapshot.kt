// Stand-in for the Firebase Realtime Database client library's snapshot
// (com.google.firebase.database.DataSnapshot): the data at one path of the in-memory tree at the
// moment of an event. value gives maps as new java.util.HashMap<String, Any?>, whole numbers as
// Long; children come in key order.
package com.google.firebase.database

class DataSnapshot internal constructor(
    private val ref: DatabaseReference,
    private val node: Any?
) {
    /** The last key of the path; null at the root. */
    val key: String?
        get() = ref.key

    /** The data, or null if there is none. */
    val value: Any?
        get() = FirebaseDatabase.toJava(node)

    /** The direct children, in key order; none for a leaf or missing data. */
    val children: Iterable<DataSnapshot>
        get() = (node as? FirebaseDatabase.Branch)?.children?.map { (k, v) -> DataSnapshot(ref.child(k), v) }
            ?: emptyList()

    fun exists(): Boolean = node != null

    override fun toString(): String = "DataSnapshot { key = $key, value = $value }"
}
