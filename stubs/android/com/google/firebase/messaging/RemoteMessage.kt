// Stand-in for the Firebase Cloud Messaging library's message
// (com.google.firebase.messaging.RemoteMessage): a pushed message's data pairs and optional
// notification part. A host or a test builds one with the public constructor, e.g.
// RemoteMessage(mapOf("type" to "chat"), RemoteMessage.Notification("Title", "Body")).
package com.google.firebase.messaging

class RemoteMessage @JvmOverloads constructor(
    data: Map<String, String> = emptyMap(),
    /** The notification part, or null for a data-only message. */
    val notification: Notification? = null
) {
    /** The data pairs. */
    val data: Map<String, String> = java.util.Collections.unmodifiableMap(LinkedHashMap(data))

    class Notification(val title: String?, val body: String?) {
        override fun toString(): String = "Notification(title=$title, body=$body)"
    }

    override fun toString(): String = "RemoteMessage(data=$data, notification=$notification)"
}
