/*
 * Keeps the ten newest command entries with their wall-clock time in a concurrent deque, newest
 * first. add trims the oldest beyond ten, and getVisible returns only those younger than
 * MAX_AGE_MS, oldest first.
 */
package com.peldalin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class TwitchCommandLog {

    private static final int  MAX_ENTRIES  = 10;
    public  static final long MAX_AGE_MS   = 60_000L; // 1 minuto

    public record Entry(String username, String cmd, long timestampMs) {}

    private static final ConcurrentLinkedDeque<Entry> entries = new ConcurrentLinkedDeque<>();

    public static void add(String username, String cmd) {
        entries.addFirst(new Entry(username, cmd, System.currentTimeMillis()));
        while (entries.size() > MAX_ENTRIES) entries.removeLast();
    }

    /** Ritorna le entry più recenti di MAX_AGE_MS, dal più vecchio al più recente. */
    public static List<Entry> getVisible() {
        long now = System.currentTimeMillis();
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries) {
            // An entry added exactly 60000 ms ago is already excluded, because the test is
            // strictly less than.
            if (now - e.timestampMs() < MAX_AGE_MS) result.add(e);
        }
        Collections.reverse(result); // il più vecchio per primo
        return result;
    }
}
