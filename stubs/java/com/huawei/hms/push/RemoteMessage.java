/*
 * Stand-in for Huawei HMS push's received message (HMS push is not served to this build): a sender and a key/value
 * payload, with only the members the app's HmsPushNotificationsService calls.
 */
package com.huawei.hms.push;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? Collections.emptyMap() : new LinkedHashMap<>(data);
    }

    /** The payload as a JSON object text; "" when the message has no payload. */
    public String getData() {
        return data.isEmpty() ? "" : new JSONObject(data).toString();
    }

    public Map<String, String> getDataOfMap() {
        return Collections.unmodifiableMap(data);
    }

    public String getFrom() {
        return from;
    }
}
