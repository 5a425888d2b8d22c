package com.peldalin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.startup.Launcher;

/** The game booted once per test JVM, the way the launcher does it, with what it prints kept. */
final class Game {
    static MinecraftServer server;
    static Path dir;
    private static final List<String> out = new ArrayList<>();

    private Game() {}

    static synchronized MinecraftServer boot() throws Exception {
        if (server != null) return server;
        PrintStream real = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            @Override public void write(int b) {
                real.write(b);
                if (b != '\n') { line.write(b); return; }
                synchronized (out) { out.add(line.toString(StandardCharsets.UTF_8)); }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        dir = Files.createTempDirectory("peldalin-game");
        server = Launcher.boot(dir, "Dev");
        return server;
    }

    static ServerPlayer player() { return server.getPlayerList().getPlayers().get(0); }

    /** Runs console lines, one a tick as the launcher does, and returns what they printed. */
    static List<String> run(String... lines) {
        synchronized (out) { out.clear(); }
        Arrays.stream(lines).forEach(l -> { Launcher.runLine(l); Launcher.tick(); });
        return printed();
    }

    /** Ticks the game and returns what was printed meanwhile. */
    static List<String> ticks(int n) {
        synchronized (out) { out.clear(); }
        for (int i = 0; i < n; i++) Launcher.tick();
        return printed();
    }

    private static List<String> printed() {
        synchronized (out) { return new ArrayList<>(out); }
    }

    static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }
}
