// Stand-in for the AdvancedBan API (me.leoko.advancedban.utils.PunishmentType): only the members the plug-in calls.
package me.leoko.advancedban.utils;

/** Kinds of punishment. */
public enum PunishmentType {
    BAN,
    TEMP_BAN
}
