/*
 * Stand-in for Firebase's push message (Firebase needs Google Play services on the device and
 * Google's servers): it holds the message's data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
