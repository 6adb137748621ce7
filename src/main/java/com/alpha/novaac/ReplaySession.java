/*
 * A mutable record of one replay: start time, name, source, closed flag, movement samples and
 * alert events.
 */
package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

public final class ReplaySession {
    public long startedAt;
    public String name;
    public boolean closed;
    public String source;
    public List<MovementSample> events = new ArrayList<>();
    public List<ReplayEventRecord> alerts = new ArrayList<>();
}
