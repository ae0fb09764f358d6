/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. Google's push servers and Play
 * services are not here, so this stand-in issues the device's token itself, once per process,
 * and keeps it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.security.SecureRandom;

public class FirebaseMessaging {
  private static FirebaseMessaging sInstance;
  private String mToken;

  public static synchronized FirebaseMessaging getInstance() {
    if (sInstance == null) sInstance = new FirebaseMessaging();
    return sInstance;
  }

  public synchronized Task<String> getToken() {
    if (mToken == null) {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      StringBuilder token = new StringBuilder();
      for (byte b : bytes) token.append(String.format("%02x", b));
      mToken = token.toString();
    }
    return Task.forResult(mToken);
  }
}
