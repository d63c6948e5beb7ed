// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), written for this project
// because the Maven registry does not serve it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A received message: its data payload as string pairs. */
public class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
