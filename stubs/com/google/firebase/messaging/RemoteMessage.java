// Stand-in for the Firebase Cloud Messaging host service (not served): a message read from the
// extras the messaging service is started with (keys from, google.message_id, collapse_key,
// message_type, google.sent_time, google.to, google.ttl, gcm.notification.title/body; the other keys are the data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public long getSentTime() {
        Object sentTime = extras.get("google.sent_time");
        // A value that is not a number throws NumberFormatException in this stub, whereas Firebase
        // logs it and returns 0.
        return sentTime == null ? 0 : Long.parseLong(sentTime.toString());
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public int getTtl() {
        Object ttl = extras.get("google.ttl");
        // Same as the sent time: a value that is not a number throws here instead of giving 0 as
        // in Firebase.
        return ttl == null ? 0 : Integer.parseInt(ttl.toString());
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.getString("gcm.notification.title") == null && extras.getString("gcm.notification.body") == null) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
