/*
 * Holds one shared queue of flash times with a cursor, sent, counting those already handed out;
 * every method is synchronized, so inserting, handing out and dropping can happen on different
 * threads.
 */
package com.zalvadex.hecz.flex;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of flash times in s: queued in order, handed out one by one to be sent to the lamp,
 * and dropped once the lamp's clock has passed them.
 */
public class FlashTab {

    private static final FlashTab instance = new FlashTab();

    private final List<Double> times = new ArrayList<>();
    /** How many of the times held have been handed out by getFlashTime. */
    private int sent = 0;

    public static FlashTab getInstance() {
        return instance;
    }

    public synchronized void insert2flashTab(double time) {
        times.add(time);
    }

    /** The times held: queued, or sent and not yet passed. */
    public synchronized int getPcmmNData() {
        return times.size();
    }

    /** The next time not yet sent, or null. */
    public synchronized Double getFlashTime() {
        return sent < times.size() ? times.get(sent++) : null;
    }

    /** Drops the times up to the lamp's clock, sent or not. */
    public synchronized void readPcmmBuffer2Time(double time) {
        // Drops from the front only, so it relies on times inserted in increasing order; each drop
        // moves the cursor back so it still points at the same unsent time, e.g. four times with
        // two sent and clock 0.15 leave sent at 0.
        while (!times.isEmpty() && times.get(0) <= time) {
            times.remove(0);
            if (sent > 0) sent--;
        }
    }

    public synchronized void resetFlashTab() {
        times.clear();
        sent = 0;
    }
}
