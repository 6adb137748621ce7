/*
 * Holds a timestamped label and value pair, stored in a ReplaySession2 event list and serialized
 * with it.
 */
package com.alpha.novaac;

import java.io.Serializable;

public class CommandEvent implements Serializable {
    public final long timestamp; public final String label; public final String value; public CommandEvent(long timestamp, String label, String value) { this.timestamp = timestamp; this.label = label; this.value = value; }
}
