// Stand-in for the AdvancedBan API (me.leoko.advancedban.manager.PunishmentManager): only the members the plug-in calls.
package me.leoko.advancedban.manager;

import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers questions about the punishments created so far (in memory). A target may be given by
 * uuid or by player name (the plug-in passes names; real AdvancedBan keys on uuid or ip).
 */
public class PunishmentManager {
    private static final PunishmentManager INSTANCE = new PunishmentManager();

    private final List<Punishment> punishments = new CopyOnWriteArrayList<>();

    private PunishmentManager() {
    }

    public static PunishmentManager get() {
        return INSTANCE;
    }

    /** Called by {@link Punishment#create}. */
    public void add(Punishment punishment) {
        punishments.add(punishment);
    }

    public boolean isBanned(String target) {
        return getBan(target) != null;
    }

    /** The latest active ban or temp-ban of the target, or null. */
    public Punishment getBan(String target) {
        Punishment found = null;
        for (Punishment p : punishments) {
            if (p.isFor(target) && p.isActive()
                    && (p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.TEMP_BAN)) {
                found = p;
            }
        }
        return found;
    }

    /** Warnings are not among the punishment types the plug-in creates, so none exist. */
    public int getCurrentWarns(String target) {
        return 0;
    }

    /** Mutes are not among the punishment types the plug-in creates, so none exist. */
    public boolean isMuted(String target) {
        return false;
    }
}
