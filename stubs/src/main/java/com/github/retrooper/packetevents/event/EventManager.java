// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.event.EventManager): only the members the plug-in calls.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered listeners, ordered by priority, and hands events to them. */
public class EventManager {

    /** What registerListener hands back: the listener bound to its priority. */
    private static final class Registration extends PacketListenerCommon {
        final PacketListener listener;
        final PacketListenerPriority priority;

        Registration(PacketListener listener, PacketListenerPriority priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public EventManager() {
    }

    public synchronized PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        if (listener == null || priority == null) {
            throw new IllegalArgumentException("listener and priority must not be null");
        }
        Registration registration = new Registration(listener, priority);
        List<Registration> sorted = new ArrayList<>(registrations);
        sorted.add(registration);
        sorted.sort(Comparator.comparingInt(r -> r.priority.ordinal())); // stable: keeps registration order
        registrations.clear();
        registrations.addAll(sorted);
        return registration;
    }

    /** Removes the given registration, or every registration of the given listener object. */
    public synchronized void unregisterListener(PacketListenerCommon listener) {
        registrations.removeIf(r -> r == listener || r.listener == listener);
    }

    /** Host hook (called on terminate): drops every listener. */
    public synchronized void unregisterAllListeners() {
        registrations.clear();
    }

    /**
     * Host hook: hands the event to every listener, lowest priority first. A listener that throws
     * is reported on standard error and the others still run.
     */
    public void callEvent(PacketEvent event) {
        for (Registration r : registrations) {
            try {
                if (event instanceof PacketReceiveEvent) {
                    r.listener.onPacketReceive((PacketReceiveEvent) event);
                } else if (event instanceof PacketSendEvent) {
                    r.listener.onPacketSend((PacketSendEvent) event);
                }
            } catch (Throwable t) {
                System.err.println("[PacketEvents] listener " + r.listener.getClass().getName() + " failed: " + t);
                t.printStackTrace();
            }
        }
    }
}
