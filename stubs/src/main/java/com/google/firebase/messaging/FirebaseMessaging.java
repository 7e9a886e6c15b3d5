// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), not the real SDK: the topics
// this installation subscribes to are kept in its shared preferences; no message comes to this machine.
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static final String TOPICS_KEY = "topics";

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Unlike the Firebase SDK, whose returned task completes only later, once its servers
        // confirm the change, this stub updates the stored topics before it returns.
        setSubscribed(topic, true);
        return new Task<Void>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        setSubscribed(topic, false);
        return new Task<Void>(null, null);
    }

    private synchronized void setSubscribed(String topic, boolean subscribed) {
        final SharedPreferences preferences = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebaseMessagingStandIn", 0);
        final Set<String> topics = new HashSet<>(preferences.getStringSet(TOPICS_KEY, new HashSet<String>()));
        if (subscribed) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        preferences.edit().putStringSet(TOPICS_KEY, topics).commit();
        Log.d("FirebaseMessaging", (subscribed ? "Subscribed to" : "Unsubscribed from") + " the topic '" + topic + "'");
    }
}
