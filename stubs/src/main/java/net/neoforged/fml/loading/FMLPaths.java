// Stand-in for NeoForge (FML): the game directory and its config folder, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) { this.relative = relative; }

    /** Points every path into gameDir; until the launcher calls this, the game dir is ./run. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) p.absolute = gameDir.toAbsolutePath().normalize().resolve(p.relative);
    }

    public Path get() {
        if (absolute == null) loadAbsolutePaths(Path.of("run"));
        return absolute;
    }
}
