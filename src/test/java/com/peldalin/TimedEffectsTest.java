/*
 * Checks timed effects and events that run on server ticks: glass cannon, maze, time trial, gift
 * bombs and sub rewards. Tests end an effect early by setting PeldaLin's private expiry fields to
 * a past time, then tick and read the chat lines.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimedEffectsTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    /**
     * Returns a private static field of PeldaLin, made accessible so tests can read or overwrite
     * it.
     */
    private static Field field(String name) throws Exception {
        Field f = PeldaLin.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    void timedEffectIsUndoneAtExpiry() throws Exception {
        PeldaLin.scheduleGlassCannon("viewer");
        Game.ticks(1);
        // Glass cannon halves max health from 20 to 10 while it lasts.
        assertEquals(10f, Game.player().getMaxHealth());
        ((Map<Object, Long>) field("glassCannonExpiry").get(null)).replaceAll((k, v) -> 0L);
        assertTrue(Game.has(Game.ticks(1), "Glass Cannon finito"));
        assertEquals(20f, Game.player().getMaxHealth());
    }

    @Test
    void mazeIsCompletedAtTheExitAndCleanedUp() throws Exception {
        Game.run("/peldalin command maze");
        Object maze = field("activeMaze").get(null);
        // The maze object's type is not visible here, so its exit is read by reflection.
        BlockPos exit = (BlockPos) maze.getClass().getMethod("exitPos").invoke(maze);
        // The +0.5 puts the player in the middle of the exit block.
        Game.player().teleportTo(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5);
        List<String> out = Game.ticks(2);
        assertTrue(Game.has(out, "Uscita trovata"));
        // No stone bricks are left in the overworld's block map, so the maze walls were removed.
        assertFalse(Game.server.overworld().getBlocks().containsValue(Blocks.STONE_BRICKS.defaultBlockState()));
    }

    @Test
    void timeTrialFailsWhenTimeRunsOut() throws Exception {
        PeldaLin.scheduleTimeTrial("viewer");
        Game.ticks(1);
        // An expiry of 1 ms is past, so the next ticks fail the trial.
        field("timeTrialExpiry").setLong(null, 1L);
        assertTrue(Game.has(Game.ticks(2), "Time Trial fallito"));
    }

    @Test
    void giftBombCountPicksItsEventAndASmallOneOpensTheVote() {
        // A count exactly at the magnet threshold picks the magnet event.
        PeldaLin.scheduleMassGiftEvent("dan", "submysterygift", PeldaLin.MAGNET_GIFT_THRESHOLD, "1000");
        assertTrue(Game.has(Game.ticks(3), "Magnete"));
        // One below the dizzy threshold opens a sub vote instead of a fixed event.
        PeldaLin.scheduleMassGiftEvent("eve", "submysterygift", PeldaLin.DIZZY_GIFT_THRESHOLD - 1, "1000");
        Game.ticks(1);
        assertTrue(TwitchIRCClient.subVoteActive);
        // Expiry 0 closes the vote on the next ticks.
        TwitchIRCClient.subVoteExpiry = 0;
        assertTrue(Game.has(Game.ticks(2), "Voto chiuso"));
        assertFalse(TwitchIRCClient.subVoteActive);
    }

    @Test
    void subRewardRunsOncePerTier() {
        String before = PeldaLin.subRewardCommands;
        PeldaLin.subRewardCommands = "!feedpet";
        try {
            // Plan "3000" is tier 3, so the one reward command runs three times, once per tier.
            PeldaLin.scheduleSubEvent("alice", "sub", 1, "", "3000");
            List<String> out = Game.ticks(4);
            assertEquals(3, out.stream().filter(l -> l.contains("alice §eha dato da mangiare al pet")).count());
        } finally {
            // Restores the shared reward list even if the assertion fails.
            PeldaLin.subRewardCommands = before;
        }
    }
}
