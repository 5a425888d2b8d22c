// Stand-in for the game's class (Minecraft 1.21.1): access to the world's save folder.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path getLevelDirectory() { return levelDirectory; }

        @Override public void close() {}
    }
}
