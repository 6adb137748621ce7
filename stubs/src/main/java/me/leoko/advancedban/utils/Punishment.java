// Stand-in for the AdvancedBan API (me.leoko.advancedban.utils.Punishment): only the members the plug-in calls.
package me.leoko.advancedban.utils;

import me.leoko.advancedban.manager.PunishmentManager;

/**
 * One punishment, kept in memory by {@link PunishmentManager}. An end of null or -1 means
 * permanent (real AdvancedBan unboxes the end and throws on null; the stand-in records it).
 */
public class Punishment {
    private final String name;
    private final String uuid;
    private final String reason;
    private final String operator;
    private final PunishmentType type;
    private final long start;
    private final long end;

    private Punishment(String name, String uuid, String reason, String operator, PunishmentType type, long start, long end) {
        this.name = name;
        this.uuid = uuid;
        this.reason = reason;
        this.operator = operator;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    /**
     * Records a punishment and prints {@code [AdvancedBan] <TYPE> <name> by <operator>: <reason>}.
     * The calculation and silent arguments have no effect here.
     */
    public static void create(String name, String uuid, String reason, String operator, PunishmentType type,
                              Long end, String calculation, boolean silent) {
        if (name == null || uuid == null || type == null) {
            throw new IllegalArgumentException("name, uuid and type are required");
        }
        Punishment punishment = new Punishment(name, uuid, reason, operator, type,
                System.currentTimeMillis(), end == null ? -1L : end);
        PunishmentManager.get().add(punishment);
        System.out.println("[AdvancedBan] " + type + " " + name + " by " + operator + ": " + reason);
    }

    /** True when the target is this punishment's player, by uuid or by name (any case). */
    public boolean isFor(String target) {
        return target != null && (target.equalsIgnoreCase(uuid) || target.equalsIgnoreCase(name));
    }

    public PunishmentType getType() {
        return type;
    }

    /** True while the punishment lasts (always for a permanent one). */
    public boolean isActive() {
        return end == -1L || System.currentTimeMillis() < end;
    }

    @Override
    public String toString() {
        return type + " " + name + " (" + uuid + ") by " + operator + ": " + reason
                + (end == -1L ? " [permanent]" : " [until " + end + "]") + " since " + start;
    }
}
