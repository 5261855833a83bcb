/*
 * Routes plugin events to the engine by channel name. setReceiver keeps one receiver per channel,
 * and the last one set wins. emit calls that receiver directly, so it runs on whichever thread the
 * plugin emitted from.
 */
package com.aldelia.jnibridge;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries plugin events to the engine's native side, one receiver per channel.
 */
public class NativeBridge {
    /**
     * The native side's end of a channel.
     */
    public interface Receiver {
        void onEvent(String channel, Object event);
    }

    /**
     * The concurrent map lets setReceiver and emit run on different threads without a lock.
     */
    private static final ConcurrentHashMap<String, Receiver> _receivers = new ConcurrentHashMap<String, Receiver>();

    /**
     * Registers the engine's receiver for a channel, replacing the one before it.
     */
    public static void setReceiver(String channel, Receiver receiver) {
        _receivers.put(channel, receiver);
    }

    /**
     * Hands the event to the channel's receiver. An event on a channel with no receiver is dropped.
     */
    public static void emit(String channel, Object event) {
        Receiver receiver = _receivers.get(channel);
        if (receiver != null) {
            receiver.onEvent(channel, event);
        }
    }
}
