// Stand-in for the game's class (Minecraft 1.21.1): a file or folder inside the world's save folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
