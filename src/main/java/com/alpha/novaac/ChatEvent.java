package com.alpha.novaac;

/**
 * A chat line, command or other text event kept with a replay; type says which.
 */
public final class ChatEvent {
    private final long timestamp;
    private final String message;
    private final String type;

    public ChatEvent(long timestamp, String message, String type) {
        this.timestamp = timestamp;
        this.message = message;
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }
}
