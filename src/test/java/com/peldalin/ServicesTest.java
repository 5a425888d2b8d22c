/*
 * Covers three services that work without a running event: setup values saved and reloaded through
 * ModConfig, the session command log listed by LogSender, and ScriptedCommands with registration,
 * queueing and a per-command on/off flag.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServicesTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    @Test
    void setupValuesAreSavedAndLoadedAgain() {
        ModConfig.saveSetup("canale", "Streamer", "cid", "secret");
        ModConfig c = ModConfig.load();
        assertTrue(c.isValid());
        assertEquals("canale", c.getChannel());
        assertEquals("Streamer", c.getNick());
        // Sub commands are never set here, so this is the value a fresh load falls back to.
        assertEquals("!heal,!gift", c.getSubCommands());
    }

    @Test
    void sessionLogLineIsWrittenAndListed() throws Exception {
        PeldaLin.logCommand("viewer", "!heal");
        // The session being written is the one flagged current. orElseThrow fails the test if none
        // is.
        LogSender.SessionFile current = LogSender.listSessions().stream()
                .filter(LogSender.SessionFile::current).findFirst().orElseThrow();
        assertTrue(Files.readString(current.path()).contains("viewer: !heal"));
        // Without consent nothing leaves the machine.
        assertFalse(LogSender.sendSessions(List.of(current)).ok());
    }

    @Test
    void scriptedCommandQueuedAndRefusedWhenSwitchedOff() {
        List<String> ran = new ArrayList<>();
        // The handler records the user name, so the test can see who ran it and how many times.
        ScriptedCommands.Api.INSTANCE.registerCommand("!balla", "Balla", (server, user, target) -> ran.add(user));
        assertTrue(ScriptedCommands.tryQueue("!balla", "viewer", null));
        // An unregistered name is refused rather than queued.
        assertFalse(ScriptedCommands.tryQueue("!sconosciuto", "viewer", null));
        // Queued commands run on a server tick, not inside tryQueue.
        Game.ticks(1);
        assertEquals(List.of("viewer"), ran);
        ScriptedCommands.setFlag("!balla", false);
        assertFalse(ScriptedCommands.tryQueue("!balla", "viewer", null));
    }
}
