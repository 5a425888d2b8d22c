package com.peldalin.mixin;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Accesso a campi privati di MinecraftServer tramite riflessione;
 * i campi vengono cercati una sola volta e messi in cache.
 *
 * Usa i nomi dei campi secondo le Mojang mappings.
 *
 * Esempio d'uso:
 * <pre>
 *   var acc  = MinecraftServerAccessor.of(player.getServer());
 *   var levs = acc.getLevels();
 *   var stor = acc.getStorageSource();
 * </pre>
 */
public final class MinecraftServerAccessor {

    /**
     * Volatile so the double-checked lookup publishes a fully initialised Field to other threads.
     */
    private static volatile Field levelsField;
    private static volatile Field storageSourceField;

    /**
     * Instances are cheap wrappers; the reflective Field lookup is shared across all of them.
     */
    private final MinecraftServer server;

    private MinecraftServerAccessor(MinecraftServer server) {
        this.server = server;
    }

    /** Crea un accessor per il server fornito. */
    public static MinecraftServerAccessor of(MinecraftServer server) {
        return new MinecraftServerAccessor(server);
    }

    // ── Getter pubblici ───────────────────────────────────────────────────────

    /**
     * Mappa {@code ResourceKey<Level> → ServerLevel} del server.
     */
    @SuppressWarnings("unchecked")
    public Map<ResourceKey<Level>, ServerLevel> getLevels() {
        try {
            // The first call triggers the reflective lookup; a missing field surfaces here as a
            // RuntimeException.
            return (Map<ResourceKey<Level>, ServerLevel>) getLevelsField().get(server);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("[PeldaLin] Impossibile accedere a MinecraftServer.levels", e);
        }
    }

    /**
     * Accesso allo storage del mondo del server.
     */
    public LevelStorageSource.LevelStorageAccess getStorageSource() {
        try {
            return (LevelStorageSource.LevelStorageAccess) getStorageSourceField().get(server);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("[PeldaLin] Impossibile accedere a MinecraftServer.storageSource", e);
        }
    }

    // ── Riflessione con cache ─────────────────────────────────────────────────

    private static Field getLevelsField() {
        // Unsynchronised fast path; the second check inside the lock stops two threads from both
        // running findField.
        if (levelsField == null) {
            synchronized (MinecraftServerAccessor.class) {
                if (levelsField == null) {
                    levelsField = findField("levels");
                }
            }
        }
        return levelsField;
    }

    private static Field getStorageSourceField() {
        if (storageSourceField == null) {
            synchronized (MinecraftServerAccessor.class) {
                if (storageSourceField == null) {
                    storageSourceField = findField("storageSource");
                }
            }
        }
        return storageSourceField;
    }

    /**
     * Cerca il campo per nome sulla classe {@link MinecraftServer} e sulle sue superclassi,
     * lo rende accessibile e lo restituisce.
     *
     * @param name Nome del campo (Mojang mappings).
     * @return Il {@link Field} accessibile.
     * @throws RuntimeException se il campo non viene trovato.
     */
    private static Field findField(String name) {
        // Walks from MinecraftServer up through its superclasses because getDeclaredField sees
        // only fields declared on that exact class.
        Class<?> cls = MinecraftServer.class;
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                // Needed because the field is private; without it, get() throws
                // IllegalAccessException.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        // Reached only when no class in the hierarchy declares the name, which points to a mapping
        // rename.
        throw new RuntimeException(
            "[PeldaLin] Campo '" + name + "' non trovato in MinecraftServer. " +
            "Controlla se il nome è cambiato con questa versione di NeoForge/Mojang mappings."
        );
    }
}
