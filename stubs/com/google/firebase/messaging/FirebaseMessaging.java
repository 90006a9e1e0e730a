// Stand-in for the push service's FirebaseMessaging: the push service is not here.
// Keeps the topics this install is subscribed to and logs each change.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d(TAG, "subscribeToTopic " + topic + ", topics : " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.d(TAG, "unsubscribeFromTopic " + topic + ", topics : " + topics);
    }
}
