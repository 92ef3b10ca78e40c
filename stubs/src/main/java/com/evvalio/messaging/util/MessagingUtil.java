// Stand-in for the platform: creates messages.
package com.evvalio.messaging.util;

import com.evvalio.messaging.Message;

public class MessagingUtil {
    public static <T> Message<T> create(T payload) {
        return new Message<>(payload);
    }
}
