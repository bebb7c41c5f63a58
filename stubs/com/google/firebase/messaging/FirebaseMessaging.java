// Stand-in for Firebase Cloud Messaging: keeps the topics the app subscribes to; nothing goes on the network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInScope;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return StandInScope.get("messaging", FirebaseMessaging::new); }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
