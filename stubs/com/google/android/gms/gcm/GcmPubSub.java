/*
 * Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GcmPubSub, which is not
 * served. Subscriptions are kept on this machine, in the app's own shared preferences, one set of
 * topics per token; a message sent from a topic names it as its "from".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GcmPubSub {

    private static final String PREFERENCES = "com.google.android.gms.gcm.pubsub";
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");

    private final SharedPreferences _preferences;

    private GcmPubSub(Context context) {
        _preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * @throws IllegalArgumentException for a topic without the "/topics/" prefix or with other
     * characters than the service takes
     * @throws IOException without a token
     */
    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Returns at once here; the real call blocks on the network, so keep it off the main
        // thread.
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<String>(_preferences.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        _preferences.edit().putStringSet(registrationToken, topics).commit();
    }
}
