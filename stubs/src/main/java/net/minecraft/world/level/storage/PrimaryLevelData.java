// Stand-in for the game's class (Minecraft 1.21.1): the world's time, weather, spawn and game rules.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;

/**
 * Levels made with the same data share one clock and one sky, as the mod's dimensions do with the
 * overworld; the server advances it once per tick.
 */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    public final GameRules gameRules = new GameRules();
    public long gameTime;
    public long dayTime;
    public boolean raining;
    public boolean thundering;
    /** Ticks left of rain / thunder; at 0 it stops (no new weather starts on its own). */
    public int rainTime;
    public int thunderTime;
    public BlockPos spawnPos = new BlockPos(0, 64, 0);

    @Override public ServerLevelData overworldData() { return this; }

    public GameRules getGameRules() { return gameRules; }

    /** Advances time and counts the weather down by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
        if (rainTime > 0 && --rainTime == 0) raining = false;
        if (thunderTime > 0 && --thunderTime == 0) thundering = false;
    }
}
