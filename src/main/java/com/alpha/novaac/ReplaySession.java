package com.alpha.novaac;

import java.util.ArrayList;
import java.util.List;

public final class ReplaySession {
    public long startedAt;
    public String name;
    public boolean closed;
    public String source;
    public List<ReplayEventRecord> events = new ArrayList<>();
    /**
     * Raw List, so elements of any type can be added without a compile-time check.
     */
    public List alerts = new ArrayList<>();
}
