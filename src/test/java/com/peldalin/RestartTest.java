/*
 * Plays a short session, quits, then starts the game again in a child JVM on the same game
 * directory and keeps that run's console output. Before the quit, the setup schedules
 * keepInventory, puts three diamonds in slot 0, moves the player into the labyrinth event and
 * leaves an elytra penalty due to expire 500 ms later. The child JVM gets a fixed list of console
 * lines on stdin. The tests check its output lines and the saved properties file. Every check
 * reads the static fields filled once by the @BeforeAll method.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game played, quit, and launched again on the same directory in a JVM of its own, as a new start is. */
class RestartTest {
    /**
     * Output lines of the second run, with stderr merged into stdout. Three tests read them.
     */
    static List<String> second;
    /**
     * The level the player was in at the quit, kept so a test can still look at it after the stop.
     */
    static ServerLevel labyrinth;

    @BeforeAll
    static void playQuitAndStartAgain() throws Exception {
        Game.boot();
        PeldaLin.scheduleKeepInventory("viewer");
        // One tick gives the scheduled keepInventory a turn before the rest of the state is set.
        Game.ticks(1);
        Game.player().getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        Game.run("/peldalin event labyrinth");
        // Read after the event command, so this is the event's level and not the overworld.
        labyrinth = Game.player().serverLevel();
        // An elytra flight without a ring: its -3♥ has half a second left at the stop
        Method reward = PeldaLin.class.getDeclaredMethod("applyElytraReward", ServerPlayer.class, int.class, MinecraftServer.class);
        reward.setAccessible(true);
        // A static method, so the receiver is null. The int argument is 0, the flight without a
        // ring.
        reward.invoke(null, Game.player(), 0, Game.server);
        Field expiry = PeldaLin.class.getDeclaredField("elytraPenaltyExpiry");
        expiry.setAccessible(true);
        // The expiry is 500 ms past the last tick time, so the penalty is still pending at the
        // stop and can only end in the second run.
        expiry.set(null, PeldaLin.tickTimeMs + 500);
        Game.run("quit");
        // The two status lines bracket a death and a respawn, which tests the kept inventory. The
        // closing wait lets the 500 ms penalty run out before the input ends.
        second = launch("status", "die", "respawn", "status", "wait 1");
    }

    private static List<String> launch(String... lines) throws Exception {
        // Uses the same java binary and classpath as this JVM. The mod's Launcher is run with
        // --gameDir, so it loads the world that was just saved.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(), "--gameDir", Game.dir.toString())
                .redirectErrorStream(true).start();
        // The whole script is written, then stdin is closed, so the child sees end of input after
        // the last command.
        p.getOutputStream().write(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // readAllBytes blocks until the child closes its output, so every line is in hand before
        // the wait.
        List<String> out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        // Fails the setup if the child is still running 60 s after its output closed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void aPlayerLeftInsideAnEventIsRescuedWithTheirInventory() {
        // Rescue message for a player who was still inside an event when the server stopped.
        assertTrue(Game.has(second, "[chat] §e[PeldaLin] Sei stato trovato nella labyrinth dimension"));
        assertTrue(Game.has(second, "[status] Dev in minecraft:overworld"));
        assertTrue(Game.has(second, "[status] slot 0 (held): 3 minecraft:diamond"));
    }

    @Test
    void theStopClosesTheEventDimensionItTakesOutOfTheServer() {
        // Once out of the server's level map, only the unload saves and closes it: nothing stays loaded
        assertTrue(labyrinth.getBlocks().isEmpty());
    }

    @Test
    void anEventPenaltyEndsAtItsTimeAfterTheRestart() {
        // The "wait 1" line gives the penalty's remaining half second time to expire in the new
        // run.
        assertTrue(Game.has(second, "[chat] §a[Elytra] La penalità -3♥ è scaduta."));
    }

    @Test
    void keepInventoryRunsOnAfterTheRestart() throws Exception {
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(Game.dir.resolve("config/peldalin_persist.properties"))) {
            saved.load(r);
        }
        assertEquals("true", saved.getProperty("keepInventory.active"));
        // The saved remaining value is still above 500 000, so the effect was carried over rather
        // than spent at the stop.
        assertTrue(Long.parseLong(saved.getProperty("keepInventory.remaining")) > 500_000L);
        // Its gamerule too: a death after the restart keeps what was carried
        assertEquals(2, second.stream().filter(l -> l.contains("[status] slot 0 (held): 3 minecraft:diamond")).count());
    }
}
