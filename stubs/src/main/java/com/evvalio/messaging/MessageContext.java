// Stand-in for the platform: what a value function can read of the message it runs for.
package com.evvalio.messaging;

public interface MessageContext {
    <T> T getProperty(String name, Class<T> type);
}
