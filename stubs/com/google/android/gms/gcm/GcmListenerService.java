/*
 * Stand-in for Google Cloud Messaging's com.google.android.gms.gcm.GcmListenerService, which is
 * not served. A push message reaches the app's listener service, as with the real service, as a
 * start intent of action com.google.android.c2dm.intent.RECEIVE (the action the manifest lists for
 * the listener): its "from" extra is the sender or topic, its other extras are the message data,
 * which is handed to onMessageReceived. messageIntent builds such an intent; start the listener
 * with it (Context.startService, or Robolectric's buildService in a test) to deliver a message.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * The intent that delivers one message to the given listener service class.
     */
    public static Intent messageIntent(Context context, Class<? extends GcmListenerService> listener, String from, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setClass(context, listener);
        intent.putExtras(data);
        intent.putExtra("from", from);
        return intent;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            // Called on the main thread here; the real service calls onMessageReceived on a
            // background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
