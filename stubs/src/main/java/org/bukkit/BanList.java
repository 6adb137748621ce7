// Stand-in for the Bukkit API (org.bukkit.BanList): only the members the plug-in calls.
package org.bukkit;

import java.util.Date;

public interface BanList<T> {

    BanEntry<T> addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);

    void pardon(String target);

    enum Type {
        NAME
    }
}
