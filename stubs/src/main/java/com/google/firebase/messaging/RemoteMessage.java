// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging).
// Made from the extras of the push intent, as the real one: keys other than "from", "google.*", "gcm.*",
// "message_type" and "collapse_key" are the data; "gcm.n.title" / "gcm.n.body" / "gcm.n.image" (or
// "gcm.notification.*") make the notification part.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        // Only "google.message_id" is read in this stub; Firebase's RemoteMessage also falls back
        // to a plain "message_id" key when that one is absent.
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    public Notification getNotification() {
        Notification n = new Notification(bundle);
        return n.title == null && n.body == null && n.imageUrl == null ? null : n;
    }

    public static class Notification {
        private final String title, body, imageUrl;

        Notification(Bundle b) {
            title = get(b, "title");
            body = get(b, "body");
            imageUrl = get(b, "image");
        }

        private static String get(Bundle b, String name) {
            String v = b.getString("gcm.n." + name);
            return v != null ? v : b.getString("gcm.notification." + name);
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl == null ? null : Uri.parse(imageUrl);
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            // Entries added earlier through addData stay here, unlike the Firebase Builder, whose
            // setData replaces all data set before it.
            for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
            return this;
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
