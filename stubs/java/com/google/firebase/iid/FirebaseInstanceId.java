// Stand-in for Firebase's FirebaseInstanceId: a random id created on first use and forgotten by
// deleteInstanceId(), after which the next call creates a new one.
// As with the real service, deleting the id also drops every topic subscription of FirebaseMessaging.
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public synchronized String getId() {
        if (id == null) id = UUID.randomUUID().toString().replace("-", "");
        return id;
    }

    /** The id itself (the real call returns a Task; the app ignores the result). */
    public String getInstanceId() { return getId(); }

    /** Declared like the real call, which does network work; here it drops the id and the topics. */
    public void deleteInstanceId() throws IOException {
        synchronized (this) { id = null; }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        for (String topic : messaging.getSubscribedTopics()) messaging.unsubscribeFromTopic(topic);
    }

    /** True while an id exists (created and not deleted). */
    public synchronized boolean hasId() { return id != null; }
}
