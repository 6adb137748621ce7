/*
 * Pairs an action name with its millisecond time and never changes either field. This is the
 * element ActionHistory stores.
 */
package com.alpha.novaac;

class TimedAction {
    private final String name;
    private final long time;

    public TimedAction(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return this.name;
    }

    public long getTime() {
        return this.time;
    }
}
