// Stand-in for NeoForge (FML): the list of loaded mods; here the game, NeoForge, KubeJS and this mod.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("minecraft", "neoforge", "kubejs", "peldalin");

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
