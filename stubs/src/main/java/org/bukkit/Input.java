// Stand-in for the Bukkit API (org.bukkit.Input): only the members the plug-in calls.
package org.bukkit;

/** The movement keys a player holds (PlayerInputEvent). */
public interface Input {

    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();

    boolean isSneak();

    boolean isSprint();
}
