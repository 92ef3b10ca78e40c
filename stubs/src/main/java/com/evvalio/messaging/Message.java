// Stand-in for the platform: a message of the messaging layer: a payload and its headers.
package com.evvalio.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message<T> {
    private final T payload;
    private final Map<String, Object> headers = new LinkedHashMap<>();

    public Message(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

    public Object getHeader(String name) {
        return headers.get(name);
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }
}
