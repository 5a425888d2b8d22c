/*
 * Adds 105 messages to the shared chat store and checks that only the newest 100 remain, oldest
 * first. Entries 0–4 are dropped, so index 0 holds "msg 5" and index 99 holds viewer104.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class TwitchChatStoreTest {

    @Test
    void keepsTheLatestHundredOldestFirst() {
        for (int i = 0; i < 105; i++) TwitchChatStore.add("viewer" + i, "msg " + i);
        List<TwitchChatStore.ChatMessage> all = TwitchChatStore.getAll();
        assertEquals(100, all.size());
        assertEquals("msg 5", all.get(0).text());
        assertEquals("viewer104", all.get(99).username());
    }
}
