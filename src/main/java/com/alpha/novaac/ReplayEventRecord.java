/*
 * A timestamped event of some kind with a free-form text payload.
 */
package com.alpha.novaac;

public final class ReplayEventRecord {
    public long timestamp;
    public String kind;
    public String payload;
}
