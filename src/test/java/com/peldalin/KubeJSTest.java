/*
 * Writes a server script that registers a chat command, reloads the scripts, and feeds a raw IRC
 * chat line to a TwitchIRCClient through its private handleMessage. After one tick the command has
 * made it rain. The script is then replaced and reloaded to show that the new registration
 * replaces the old one.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's KubeJS plugin under the KubeJS stand-in: a server script's chat command, and its reload. */
class KubeJSTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    @Test
    void scriptCommandRunsFromChatAndReloadReplacesIt() throws Exception {
        Path script = Game.dir.resolve("kubejs/server_scripts/comandi.js");
        // setWeatherParameters takes clear time 0, weather time 6000 ticks, raining true and
        // thundering false.
        Files.writeString(script, "PeldaLin.registerCommand('!pioggia', 'Pioggia', (server, user, target) =>"
                + " server.overworld().setWeatherParameters(0, 6000, true, false));");
        assertTrue(Game.has(Game.run("/kubejs reload server_scripts"), "Reloaded 1 server scripts"));
        Method chat = TwitchIRCClient.class.getDeclaredMethod("handleMessage", String.class);
        chat.setAccessible(true);
        // A null token manager is enough here, because only message handling is used.
        TwitchIRCClient irc = new TwitchIRCClient(ModConfig.saveSetup("streamer", "streamer", "app", "secret"), null);
        // The line uses Twitch's IRC PRIVMSG form: the sender's prefix, the channel, then the chat
        // text after the colon.
        chat.invoke(irc, ":viewer1!viewer1@viewer1.tmi.twitch.tv PRIVMSG #streamer :!pioggia");
        Game.ticks(1);
        assertTrue(Game.server.overworld().isRaining());
        Files.writeString(script, "PeldaLin.registerCommand('!sole', 'Sole', (server, user, target) => {});");
        Game.run("/kubejs reload server_scripts");
        // After the reload, "!pioggia" is gone and "!sole" is the only flag listed.
        assertEquals(List.of(new ScriptedCommands.ScriptFlag("!sole", "Sole")), ScriptedCommands.listFlags());
    }
}
