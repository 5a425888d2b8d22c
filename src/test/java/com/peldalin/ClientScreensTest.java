/*
 * Reaches each option screen from the console the way a player would, edits it with key, type and
 * click lines, and then checks that the change was written to the config files in the game's
 * temporary directory or read back from them. The helper hub walks options, then the PeldaLin hub,
 * then one button, and returns the screen dump; line and placeOf pick values out of that dump.
 * Because files and static fields such as COOLDOWNS, setupNeeded and twitchChannel outlive each
 * test, tests put back what they change. The title screen is reopened after each test.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import logstub.LogReceiver;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The option screens as a player reaches them from the console: the hub through the options screen. */
class ClientScreensTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    // Back to the title screen, which the setup wizard stands in for while setup is needed (as at boot).
    @AfterEach
    void backToTitle() { Game.run("open title"); }

    /**
     * The four console lines run one per tick, and the returned list holds everything they
     * printed, ending with the screen dump.
     */
    private static List<String> hub(String button) {
        return Game.run("open options", "click PeldaLin...", "click " + button, "screen");
    }

    /**
     * A missing part gives an empty string, so the endsWith or contains checks that follow fail
     * instead of throwing.
     */
    private static String line(List<String> out, String part) {
        return out.stream().filter(l -> l.contains(part)).findFirst().orElse("");
    }

    // "  | text @x,y" -> "x,y", the point a click on that text hits.
    private static String placeOf(String line) { return line.substring(line.lastIndexOf('@') + 1); }

    @Test
    void cooldownEditorSavesAndReloads() throws Exception {
        // A value for a default command and a scripted command's own key, added to the file by hand.
        Path file = Game.dir.resolve("config/peldalin_cooldowns.properties");
        // With only APPEND and no CREATE, the file must already exist, and its existing entries
        // stay ahead of the two added lines.
        Files.writeString(file, "!pacman=7\n!danza=45\n", StandardOpenOption.APPEND);
        // Reloading puts the hand-added keys into COOLDOWNS before the editor opens, so the editor
        // lists them.
        TwitchIRCClient.loadCooldownConfig();
        List<String> out = hub("Cooldown comandi");
        // The dump line after the "!scava" label is its value field, and placeOf turns it into the
        // point to click.
        int row = out.indexOf(out.stream().filter(l -> l.startsWith("  | !scava @")).findFirst().orElseThrow());
        List<String> lines = new ArrayList<>(List.of("click " + placeOf(out.get(row + 1))));
        // Six backspaces clear a value of up to six characters before "45" is typed and the editor
        // saves.
        lines.addAll(Collections.nCopies(6, "key BACKSPACE"));
        lines.addAll(List.of("key 4", "key 5", "key ENTER", "click Salva"));
        Integer old = TwitchIRCClient.COOLDOWNS.get("!scava");
        Game.run(lines.toArray(String[]::new));
        // Putting 1 into the map before reloading proves that 45 comes from the saved file and not
        // from memory.
        TwitchIRCClient.COOLDOWNS.put("!scava", 1);
        TwitchIRCClient.loadCooldownConfig();
        assertEquals(45, TwitchIRCClient.COOLDOWNS.get("!scava"));
        // Both outlive the load and the save, and only the scripted one goes in the last section.
        assertEquals(7, TwitchIRCClient.COOLDOWNS.get("!pacman"));
        // "!pacman" is a default command, so its 7 stays in the default section, and "!danza"
        // alone follows the heading for keys outside the defaults.
        assertTrue(Files.readString(file).endsWith("(non presenti nei default)\n!danza=45\n"));
        TwitchIRCClient.COOLDOWNS.put("!scava", old);
    }

    @Test
    void durabilityEditorSavesAndReloads() throws Exception {
        hub("Durabilità oggetti");
        // A bare number clicks a widget by its index, so "click 2" is the third widget after the
        // id and value fields.
        Game.run("type 0 peldalin:backpack", "type 1 77", "click 2", "click Salva");
        // The map is emptied and the private loadDurabilityConfig is invoked by reflection, so the
        // 77 can only come from the saved file.
        PeldaLin.getCustomDurability().clear();
        Method load = PeldaLin.class.getDeclaredMethod("loadDurabilityConfig");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(77, PeldaLin.getCustomDurability().get("peldalin:backpack"));
    }

    @Test
    void weatherScreenSavesTheCity() {
        // "6" here is a widget index, as with the other bare-number clicks.
        List<String> out = hub("6");
        // Widget 1 is clicked first when the screen shows OFF, so the test works from either
        // starting state.
        if (Game.has(out, "OFF")) Game.run("click 1");
        assertTrue(Game.has(Game.run("type 0 Torino", "click Salva", "screen"), "Salvato: Torino"));
        // ModConfig.load reads the saved config again, which shows that the city reached disk.
        assertEquals("Torino", ModConfig.load().getWeatherCity());
    }

    @Test
    void botConfigAsksForTheNickFirst() {
        hub("Account bot Twitch");
        assertTrue(Game.has(Game.run("click Autorizza bot", "screen"), "Inserisci prima il nome del bot!"));
    }

    @Test
    void scriptFlagsSwitchOffAndSave() throws Exception {
        // Flags are listed by id, so this one comes first and its switch is widget 0.
        ScriptedCommands.Api.INSTANCE.registerCommand("!aa_ballo", "Ballo", (server, user, target) -> { });
        assertTrue(Game.has(hub("Comandi da script"), "!aa_ballo"));
        Game.run("click 0", "click Salva");
        assertFalse(ScriptedCommands.isEnabled("!aa_ballo"));
        // The file stores the leading "!" of the key escaped as "\!", the way java.util.Properties
        // writes it, which the Java string spells as "\\!".
        assertTrue(Files.readString(Game.dir.resolve("config/peldalin_scriptflags.properties")).contains("\\!aa_ballo=false"));
    }

    @Test
    void logsGoToTheReceiverOnceConsentIsGiven(@TempDir Path received) throws Exception {
        // Port 0 picks a free port, and every file the receiver gets is written into the temporary
        // directory.
        LogReceiver receiver = LogReceiver.start(0, received);
        // The upload target comes from this system property, which is cleared in the finally block
        // so later tests do not send there.
        System.setProperty("peldalin.logs.url", receiver.base());
        try {
            // Without the consent file the hub opens the consent screen instead of the sender.
            Files.deleteIfExists(Game.dir.resolve("config/PeldaLin/log_consent.txt"));
            assertTrue(Game.has(hub("Invia log"), "Consenso all'invio dei log"));
            List<String> out = Game.run("click Accetto", "screen");
            assertTrue(Game.has(out, "(in corso)"));
            Game.run("click Invia");
            // The received copy keeps the session log's file name.
            Path log = received.resolve(SessionLog.currentFile().getFileName());
            // The upload runs on its own thread; its outcome reaches the screen at a later tick.
            for (int i = 0; i < 100 && !(count(received) == 2 && Game.has(Game.run("screen"), "Log inviati: 1")); i++) Thread.sleep(50);
            assertTrue(Files.exists(log), "session log received");
            // Exactly two files arrive: the log and the consent proof.
            assertEquals(2, count(received), "the log and the consent proof");
        } finally {
            Files.deleteIfExists(Game.dir.resolve("config/PeldaLin/log_consent.txt"));
            System.clearProperty("peldalin.logs.url");
            receiver.close();
        }
    }

    private static long count(Path dir) throws Exception {
        // The stream holds an open directory handle, so try-with-resources closes it after
        // counting.
        try (var files = Files.list(dir)) {
            return files.count();
        }
    }

    @Test
    void setupWizardSavesTheChannel() {
        // setupNeeded is true while the config lacks a setup, so opening the title shows the
        // wizard in its place.
        assertTrue(Game.has(Game.run("open title"), "[screen] PeldaLin Setup"));
        // The first page takes the channel and the streamer name, the second the client id and
        // secret, and each "Avanti" moves on.
        Game.run("type 0 canale_wizard", "type 1 Streamer", "click Avanti", "type 0 cid", "type 1 secret", "click Avanti");
        assertEquals("canale_wizard", ModConfig.load().getChannel());
    }

    @Test
    void titleScreenLinksTheChannelOnceSetUp() throws Exception {
        // twitchChannel is private and static, so it is set by reflection. setupNeeded is cleared
        // so the real title screen opens instead of the wizard.
        Field channel = PeldaLin.class.getDeclaredField("twitchChannel");
        channel.setAccessible(true);
        PeldaLin.setupNeeded = false;
        channel.set(null, "canale");
        try {
            List<String> out = Game.run("open title", "screen");
            assertTrue(line(out, "\"Minecraft Realms\"").endsWith("[hidden]"));
            assertTrue(Game.has(out, "button \"🎮  twitch.tv/canale\""));
        } finally {
            // Setting setupNeeded back to true and the channel back to "" returns later tests to
            // the wizard-on-title state.
            PeldaLin.setupNeeded = true;
            channel.set(null, "");
        }
    }

    @Test
    void pauseScreenIsRearranged() {
        List<String> out = Game.run("open pause", "screen");
        assertTrue(line(out, "\"Give Feedback\"").endsWith("[hidden]"));
        // The dump shows a widget's size as WIDTHxHEIGHT, so the Report Bugs button must be 126 by
        // 20.
        assertTrue(line(out, "\"Report Bugs\"").contains(" 126x20"));
        assertTrue(Game.has(out, "\"Salva ed esci\""));
    }

    @Test
    void soundOptionsOpenPeldaLinAudio() {
        assertTrue(Game.has(Game.run("open sound", "click PeldaLin Audio..."), "[screen] YouTube Audio"));
    }

    // One frame of the open screen draws its background (the blur, the menu texture, a backdrop fill) once, before all it shows.
    private static void backgroundFirstAndOnce() {
        // Only lines starting with "  | " are draw calls in the screen dump.
        List<String> drawn = Game.run("screen").stream().filter(l -> l.startsWith("  | ")).toList();
        Predicate<String> background = l -> l.contains("[blur]") || l.contains("menu_background") || l.contains("[fill]");
        // The leading run of background lines must be non-empty, no background line may come after
        // it, and nothing may be drawn twice, which the dump marks with " x2".
        long under = drawn.stream().takeWhile(background).count();
        assertTrue(under > 0 && drawn.stream().skip(under).noneMatch(background) && drawn.stream().noneMatch(l -> l.endsWith(" x2")),
                String.join("\n", drawn));
    }

    @Test
    void screensDrawTheirBackgroundOnceUnderWhatTheyShow() {
        // Four screens are checked in turn: the gem forge, the forge book, the marty block page
        // and the Mei credits page. Each block is broken again so the position is free for the
        // next one.
        Game.run("place peldalin:gem_forge_block 2 64 9", "use 2 64 9");
        backgroundFirstAndOnce();
        Game.run("key ESCAPE", "break 2 64 9", "give peldalin:gem_forge_book", "useitem");
        backgroundFirstAndOnce();
        Game.run("key ESCAPE", "place peldalin:marty_block 2 64 9", "use 2 64 9");
        backgroundFirstAndOnce();
        Game.run("key ESCAPE", "break 2 64 9", "open credits", "click ♥ Mei");
        backgroundFirstAndOnce();
    }

    @Test
    void creditsOpenTheLandingThenMei() {
        assertTrue(Game.has(Game.run("open credits"), "[screen] PeldaLin ♥"));
        List<String> out = Game.run("click ♥ Mei", "screen");
        assertTrue(Game.has(out, "[image] peldalin:mei_cat"));
        // The open screen has exactly the MeiScreen class, not a subclass.
        assertEquals(MeiScreen.class, Minecraft.getInstance().screen.getClass());
    }
}
