// Stand-in for the Firebase Cloud Messaging library (com.google.firebase.messaging.FirebaseMessaging).
// The push service can't be had here: subscribeToTopic only records the topic, in a set a host or
// a test can read (topics); clear() empties it, for tests.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

class FirebaseMessaging private constructor() {

    private val subscribed = LinkedHashSet<String>()

    /** Stand-in only: the topics subscribed to so far, in order. */
    val topics: Set<String>
        get() = synchronized(subscribed) { Collections.unmodifiableSet(LinkedHashSet(subscribed)) }

    /** Records [topic] (a leading "/topics/" is dropped); the returned task has already succeeded. */
    fun subscribeToTopic(topic: String): Task<Void> {
        val name = topic.removePrefix("/topics/")
        require(TOPIC.matches(name)) { "Invalid topic name: $topic does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}" }
        synchronized(subscribed) { subscribed.add(name) }
        // The real task completes only once the server has answered.
        return Tasks.forResult<Void>(null)
    }

    /** Stand-in only, for tests: forgets every topic. */
    fun clear() {
        synchronized(subscribed) { subscribed.clear() }
    }

    companion object {
        private val TOPIC = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        /**
         * Unlike the real getInstance, this needs no default FirebaseApp.
         */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
