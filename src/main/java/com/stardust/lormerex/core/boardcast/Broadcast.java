/*
 * Keeps a static list of receivers and hands each sent event with its raw arguments to all of
 * them, along with a serializer that turns the arguments into Gson JSON when asked.
 */
package com.stardust.lormerex.core.boardcast;

import java.util.concurrent.CopyOnWriteArrayList;

import app.process.JsonUtils;

/**
 * Events sent between the running engines; their arguments travel as JSON.
 */
public final class Broadcast {
    /**
     * Copy-on-write, so registering or unregistering during a send leaves the loop untouched; it
     * sees the list as it was when the send began.
     */
    private static final CopyOnWriteArrayList<BroadcastReceiver> listeners = new CopyOnWriteArrayList<>();

    private Broadcast() {
    }

    public static void registerListener(BroadcastReceiver listener) {
        // addIfAbsent keeps a receiver from being registered twice and so from being called twice
        // per send.
        listeners.addIfAbsent(listener);
    }

    public static void unregisterListener(BroadcastReceiver listener) {
        listeners.remove(listener);
    }

    public static void send(String eventName, Object... args) {
        BroadcastSerializer serializer = values -> {
            String[] json = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                json[i] = JsonUtils.gson.toJson(values[i]);
            }
            return json;
        };
        for (BroadcastReceiver listener : listeners) {
            listener.onBroadcast(eventName, args, serializer);
        }
    }

    public interface BroadcastReceiver {
        boolean onBroadcast(String eventName, Object[] args, BroadcastSerializer serializer);
    }

    public interface BroadcastSerializer {
        String[] searialize(Object[] args);
    }
}
