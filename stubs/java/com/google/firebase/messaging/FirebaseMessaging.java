// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no push service here, so it only keeps the
// set of subscribed topics in memory (readable through getSubscribedTopics()).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<String>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized void subscribeToTopic(String topic) { topics.add(topic); }

    public synchronized void unsubscribeFromTopic(String topic) { topics.remove(topic); }

    /** A snapshot of the subscribed topics, in subscription order. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(topics));
    }
}
