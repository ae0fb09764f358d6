/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as it reaches the app, read from
 * the extras that deliver it. Keys under "gcm.notification." make its notification part, a
 * "google.message_id" its id, and every key outside "google." and "gcm." its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private static final String NOTIFICATION = "gcm.notification.";
  private final Bundle mBundle;

  public RemoteMessage(Bundle bundle) {
    mBundle = new Bundle(bundle);
  }

  public @Nullable String getMessageId() {
    return mBundle.getString("google.message_id");
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : mBundle.keySet()) {
      Object value = mBundle.get(key);
      if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
        data.put(key, (String) value);
      }
    }
    return data;
  }

  /** The notification part, or null for a data-only message. */
  public @Nullable Notification getNotification() {
    for (String key : mBundle.keySet()) {
      if (key.startsWith(NOTIFICATION)) return new Notification(mBundle);
    }
    return null;
  }

  public static class Notification {
    private final Bundle mBundle;

    Notification(Bundle bundle) {
      mBundle = bundle;
    }

    public @Nullable String getTitle() {
      return mBundle.getString(NOTIFICATION + "title");
    }

    public @Nullable String getBody() {
      return mBundle.getString(NOTIFICATION + "body");
    }

    public @Nullable String getTag() {
      return mBundle.getString(NOTIFICATION + "tag");
    }

    public @Nullable String getChannelId() {
      return mBundle.getString(NOTIFICATION + "android_channel_id");
    }
  }
}
