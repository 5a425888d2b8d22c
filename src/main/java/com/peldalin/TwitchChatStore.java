package com.peldalin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Buffer dei messaggi ricevuti da tutti gli utenti in chat.
 * Thread-safe. Massimo 100 messaggi in memoria.
 */
public class TwitchChatStore {

    /**
     * Immutable pair, so the snapshots handed out can be read outside the lock.
     */
    public record ChatMessage(String username, String text) {}

    private static final int MAX = 100;
    private static final Deque<ChatMessage> MESSAGES = new ArrayDeque<>();

    public static synchronized void add(String username, String text) {
        // Newest first; once there are more than 100, the oldest are dropped from the tail.
        MESSAGES.addFirst(new ChatMessage(username, text));
        while (MESSAGES.size() > MAX) MESSAGES.removeLast();
    }

    /** Ritorna i messaggi dal più vecchio al più recente. */
    public static synchronized List<ChatMessage> getAll() {
        // Copying under the lock lets the render thread iterate while other threads keep adding.
        List<ChatMessage> list = new ArrayList<>(MESSAGES);
        Collections.reverse(list);
        return list;
    }

    public static synchronized int size() {
        return MESSAGES.size();
    }
}
