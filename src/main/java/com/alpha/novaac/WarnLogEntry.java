package com.alpha.novaac;

/** A warning shown in the warn-log menu; PlayerData.WarnEntry is the stored form. */
public class WarnLogEntry {
    public final long timestamp;
    public final String checkName;
    public final int violationLevel;
    public final String info;
    public final String playerName;

    public WarnLogEntry(long timestamp, String checkName, int violationLevel, String info, String playerName) {
        this.timestamp = timestamp;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
        this.info = info;
        this.playerName = playerName;
    }
}
