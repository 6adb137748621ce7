/*
 * Keeps a rolling record of the latest 20 named, timestamped actions in arrival order. From that
 * record it derives the gaps between consecutive actions, the name sequence, a first-letter
 * pattern string and a test for timing that does not fall on 50 ms steps. record is the only
 * method that changes the deque. The query methods read the same deque and leave it as it is, so
 * each result reflects the actions recorded so far.
 */
package com.alpha.novaac;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

class ActionHistory {
    private final Deque<TimedAction> actions = new ArrayDeque<>();

    public void record(String name, long time) {
        this.actions.addLast(new TimedAction(name, time));
        // Evicts the oldest entry after each add, so at most 20 actions are held and getIntervals
        // returns at most 19 gaps.
        if (this.actions.size() > 20) {
            this.actions.removeFirst();
        }

    }

    public int size() {
        return this.actions.size();
    }

    public long[] getIntervals() {
        long[] intervals = new long[Math.max(0, this.actions.size() - 1)];
        int index = 0;
        long previous = 0L;

        TimedAction action;
        for(Iterator<TimedAction> iterator = this.actions.iterator(); iterator.hasNext(); previous = action.getTime()) {
            action = iterator.next();
            // previous starts at 0, so the first action only seeds it and produces no gap. This
            // matches the array length of size minus one.
            if (previous > 0L) {
                intervals[index++] = action.getTime() - previous;
            }
        }

        return intervals;
    }

    public String[] getNames() {
        String[] names = new String[this.actions.size()];
        int index = 0;

        TimedAction action;
        for(Iterator<TimedAction> iterator = this.actions.iterator(); iterator.hasNext(); names[index++] = action.getName()) {
            action = iterator.next();
        }

        return names;
    }

    public String getPattern() {
        // Returns "none" below three actions. Otherwise each action adds the first character of
        // its name, so sneak, sprint, slot_change gives "sss".
        if (this.actions.size() < 3) {
            return "none";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<TimedAction> iterator = this.actions.iterator();

            while(iterator.hasNext()) {
                TimedAction action = iterator.next();
                sb.append(action.getName().charAt(0));
            }

            return sb.toString();
        }
    }

    // Intervals that are not multiples of 50ms or 100ms count as human
    public boolean hasHumanIntervals() {
        long[] intervals = this.getIntervals();
        // Fewer than 5 gaps (fewer than 6 actions) is treated as human. Otherwise one gap off the
        // 50 ms grid is enough: gaps 100, 150, 200, 250, 300 return false, while a single 137
        // returns true.
        if (intervals.length < 5) {
            return true;
        } else {
            for (long interval : intervals) {
                if (interval % 50L != 0L && interval % 100L != 0L) {
                    return true;
                }
            }

            return false;
        }
    }
}
