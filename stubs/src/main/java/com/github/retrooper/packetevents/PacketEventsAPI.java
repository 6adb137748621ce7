// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEventsAPI): only the members the plug-in calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;

/** The running PacketEvents instance. The stand-in implementation lives in {@link StandInBridge}. */
public abstract class PacketEventsAPI<T> {

    public abstract EventManager getEventManager();

    public abstract PlayerManager getPlayerManager();

    public abstract void load();

    public abstract boolean isLoaded();

    public abstract void init();

    public abstract boolean isInitialized();

    public abstract void terminate();
}
