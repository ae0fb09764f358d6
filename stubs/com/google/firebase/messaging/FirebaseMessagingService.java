/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Play services would start the
 * service with each push and each new token; here an intent does the same: the MESSAGING_EVENT
 * action with the push's extras reaches onMessageReceived, the NEW_TOKEN action with a "token"
 * extra reaches onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

public abstract class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
        String token = intent.getStringExtra("token");
        if (token != null) onNewToken(token);
      } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
      }
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public final @Nullable IBinder onBind(Intent intent) {
    return null;
  }
}
