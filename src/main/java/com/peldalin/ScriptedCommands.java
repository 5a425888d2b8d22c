package com.peldalin;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Ponte verso gli script KubeJS: i server_scripts registrano comandi chat propri e riportano i
 * valori della dieta mostrati da DietScreen.
 *
 * Chat commands that TwitchIRCClient does not know land in tryQueue; a registered one is queued
 * here and run on the server thread by runQueued, which the server tick calls. Each registered
 * command has an on/off flag (ScriptFlagsScreen), saved in config/peldalin_scriptflags.properties,
 * so the streamer can switch a script's command off without editing the script.
 */
public final class ScriptedCommands {

    /** What a script gives for its command: run on the server thread; target may be null. */
    @FunctionalInterface
    public interface Handler {
        void run(MinecraftServer server, String user, String target);
    }

    /** One toggle of ScriptFlagsScreen: id is the command, label the script's description. */
    public record ScriptFlag(String id, String label) {}

    /** The diet bars of one player, as the script computed them (values 0..100). */
    public record DietDisplay(List<String> labels, List<Integer> values, int soglia, int tierAttivo) {}

    private record Command(String label, Handler handler) {}

    private static final Map<String, Command> COMMANDS = new ConcurrentHashMap<>();
    private static final Map<UUID, DietDisplay> DIET = new ConcurrentHashMap<>();
    /** Entries are {cmd, user, target-or-null}. */
    private static final ConcurrentLinkedQueue<String[]> pending = new ConcurrentLinkedQueue<>();
    private static final Properties flags = loadFlags();

    private ScriptedCommands() {}

    /**
     * Called from the IRC thread after the cooldown gates. False for a command no script
     * registered or one switched off, so the caller does not log it as run.
     */
    public static boolean tryQueue(String cmd, String username, String targetOrNull) {
        String key = normalize(cmd);
        if (!COMMANDS.containsKey(key) || !isEnabled(key)) return false;
        pending.add(new String[]{key, username, targetOrNull});
        return true;
    }

    /** Runs the queued script commands; server thread only, once per tick. */
    public static void runQueued(MinecraftServer server) {
        String[] e;
        while ((e = pending.poll()) != null) {
            // The script may have been reloaded without this command since it was queued.
            Command c = COMMANDS.get(e[0]);
            if (c == null) continue;
            try {
                c.handler().run(server, e[1], e[2]);
            } catch (Exception ex) {
                // A broken script must not take the server tick down with it.
                PeldaLin.LOGGER.error("[PeldaLin] Errore nello script di {}: {}", e[0], ex.getMessage());
            }
        }
    }

    /**
     * Before server scripts (re)load, so a command removed from a script disappears. Queued
     * commands and diet values stay: viewers already paid the cooldown, and the bars would
     * otherwise blank until the script next reports them.
     */
    public static void clear() {
        COMMANDS.clear();
    }

    /** Sorted by command, so the screen shows the same order on every reload. */
    public static List<ScriptFlag> listFlags() {
        List<ScriptFlag> out = new ArrayList<>();
        COMMANDS.forEach((id, c) -> out.add(new ScriptFlag(id, c.label())));
        out.sort(Comparator.comparing(ScriptFlag::id));
        return out;
    }

    /** A command never switched off is on. */
    public static boolean isEnabled(String id) {
        return Boolean.parseBoolean(flags.getProperty(id, "true"));
    }

    public static void setFlag(String id, boolean on) {
        flags.setProperty(id, Boolean.toString(on));
    }

    public static synchronized void saveFlags() {
        Path path = flagsFile();
        try {
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                flags.store(w, "PeldaLin - comandi degli script attivi (true) o spenti (false)");
            }
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore salvataggio flag script: {}", e.getMessage());
        }
    }

    /** Null when no script has reported this player's diet. */
    public static DietDisplay getDietDisplay(UUID player) {
        return DIET.get(player);
    }

    private static Path flagsFile() {
        return FMLPaths.CONFIGDIR.get().resolve("peldalin_scriptflags.properties");
    }

    private static Properties loadFlags() {
        Properties p = new Properties();
        Path path = flagsFile();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (Exception e) {
                PeldaLin.LOGGER.error("[PeldaLin] Errore lettura flag script: {}", e.getMessage());
            }
        }
        return p;
    }

    // Chat commands reach tryQueue lower-cased and with their '!'; scripts may write either way.
    private static String normalize(String cmd) {
        String c = cmd.trim().toLowerCase();
        return c.startsWith("!") ? c : "!" + c;
    }

    /**
     * The object bound as "PeldaLin" in server_scripts, e.g.
     * PeldaLin.registerCommand('!meteor', 'Pioggia di meteore', (server, user, target) => {...}).
     */
    public static final class Api {
        public static final Api INSTANCE = new Api();

        private Api() {}

        public void registerCommand(String cmd, String label, Handler handler) {
            COMMANDS.put(normalize(cmd), new Command(label, handler));
            PeldaLin.LOGGER.info("[PeldaLin] Comando scriptato registrato: {}", normalize(cmd));
        }

        /**
         * Script numbers arrive as doubles and arrays as script lists, so both are converted
         * here; DietScreen then reads plain Strings and Integers.
         */
        public void setDiet(UUID player, List<?> labels, List<? extends Number> values, int soglia, int tierAttivo) {
            List<String> l = new ArrayList<>();
            for (Object o : labels) l.add(String.valueOf(o));
            List<Integer> v = new ArrayList<>();
            for (Number n : values) v.add(n.intValue());
            DIET.put(player, new DietDisplay(List.copyOf(l), List.copyOf(v), soglia, tierAttivo));
        }
    }
}
