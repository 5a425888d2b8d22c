package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Part 2 of the minigame events: each starts, applies one rule and ends with the player given back. */
@SuppressWarnings("unchecked")
class ChallengeEventsTest {
    private ServerPlayer p;

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    /** Ends whatever challenge another test left running, and gives the player a diamond to get back. */
    @BeforeEach
    void idle() throws Exception {
        for (String f : List.of("minefieldEndTick", "squidgameEndTick", "labyrinthEndTick", "dodgeballEndTick",
                "fallingObjEndTick", "snipeEndTick", "impostorEndTick")) set(f, 0);
        set("pacmanExpiry", 0L);
        set("simonErrors", 2);
        set("simonCmdEndTick", 1);
        Game.ticks(2);
        assertFalse(PeldaLin.isAnyEventActive(Game.server));
        PeldaLin.postEventLockout = 0;
        p = Game.player();
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND));
    }

    private void assertBack() {
        assertEquals(Level.OVERWORLD, p.level().dimension());
        assertTrue(p.getInventory().getItem(0).is(Items.DIAMOND));
        assertFalse(PeldaLin.isAnyEventActive(Game.server));
    }

    private void moveTo(double x, double y, double z) { p.teleportTo(p.serverLevel(), x, y, z, Set.of(), 0, 0); }

    @Test
    void minefieldMineKillsAndTheGoldLineWins() {
        Game.run("/peldalin event minefield");
        assertEquals(MinefieldDimension.WORLD_KEY, p.level().dimension());
        BlockPos mine = PeldaLin.minefieldTntPositions.iterator().next();
        moveTo(mine.getX() + 0.5, 65, mine.getZ() + 0.5);
        Game.ticks(1);
        assertTrue(p.isDeadOrDying());
        assertTrue(Game.has(Game.run("respawn"), "Morte 1"));
        assertEquals(1000, p.getBlockZ());
        moveTo(1006.5, 65, 1012.5);
        assertTrue(Game.has(Game.ticks(1), "CAMPO ATTRAVERSATO"));
        assertBack();
    }

    @Test
    void aChallengeWaitsForTheRunningEventAndItsLockout() throws Exception {
        // Both reach their queue before the same tick, as two auto-events would
        PeldaLin.fireAutoEvent("sumo", Game.server);
        PeldaLin.fireAutoEvent("minefield", Game.server);
        Game.ticks(1);
        assertEquals(SumoDimension.WORLD_KEY, p.level().dimension());
        moveTo(5500.5, 50, 5000.5);
        assertTrue(Game.has(Game.ticks(2), "SEI CADUTO!"));
        assertEquals(Level.OVERWORLD, p.level().dimension());
        PeldaLin.postEventLockout = 0;
        Game.ticks(1);
        assertEquals(MinefieldDimension.WORLD_KEY, p.level().dimension());
        set("minefieldEndTick", 0);
        Game.ticks(1);
        assertBack();
        set("sumoLostHeartsExpiry", 1L);
    }

    @Test
    void squidGameFragileGlassBreaksAndAFallCostsALife() {
        Game.run("/peldalin event squidgame");
        BlockPos glass = PeldaLin.squidgameFragileBlocks.iterator().next();
        moveTo(glass.getX() + 0.5, 65, glass.getZ() + 0.5);
        Game.ticks(1);
        assertTrue(p.serverLevel().getBlockState(glass).isAir());
        moveTo(glass.getX() + 0.5, 50, glass.getZ() + 0.5);
        assertTrue(Game.has(Game.ticks(1), "Tentativi rimanenti: §c2"));
        moveTo(1.5, 65, 53.5);
        assertTrue(Game.has(Game.ticks(1), "HAI VINTO"));
        assertBack();
    }

    @Test
    void squidGameTimeoutGivesTheConfiscatedItemsBackToTheirOwner() throws Exception {
        ServerPlayer bob = new ServerPlayer(Game.server, Game.server.overworld(), "Bob");
        Game.server.getPlayerList().placeNewPlayer(bob);
        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        PeldaLin.scheduleSquidgame(PeldaLin.encTarget("viewer", "Bob"));
        Game.ticks(1);
        set("squidgameEndTick", 0);
        assertTrue(Game.has(Game.ticks(1), "Bob §eha esaurito il tempo!"));
        assertTrue(bob.getInventory().getItem(0).isEmpty());
        set("squidgameFakeInventoryExpiry", 0L);
        Game.ticks(1);
        Game.server.getPlayerList().remove(bob);
        assertTrue(bob.getInventory().items.stream().anyMatch(i -> i.is(Items.EMERALD)));
        assertFalse(p.getInventory().items.stream().anyMatch(i -> i.is(Items.EMERALD)));
    }

    @Test
    void simonCountsARightMoveAndLosesOnTheThirdError() throws Exception {
        Game.run("/peldalin event simon_says");
        set("simonResultEndTick", 0);
        assertTrue(Game.has(Game.ticks(1), "Round 1"));
        set("simonCurrentCmd", "SNEAK");
        p.setShiftKeyDown(true);
        assertTrue(Game.has(Game.ticks(1), "Giusto!"));
        p.setShiftKeyDown(false);
        set("simonErrors", 2);
        set("simonCmdEndTick", 1);
        assertTrue(Game.has(Game.ticks(1), "ha sbagliato 3 volte"));
        assertBack();
    }

    @Test
    void labyrinthTimeoutAndDodgeballOutCostHeartsUntilTheTickLiftsThem() throws Exception {
        set("dodgeballPenaltyExpiry", 1L); // whatever an earlier dodgeball left
        Game.ticks(1);
        float maxHealth = p.getMaxHealth();
        Game.run("/peldalin event labyrinth");
        set("labyrinthDifficulty", 1);
        set("labyrinthEndTick", 0);
        assertTrue(Game.has(Game.ticks(1), "−3♥ per 5 minuti"));
        assertBack();
        assertEquals(maxHealth - 6, p.getMaxHealth());
        set("labyrinthPenaltyExpiry", 1L);
        Game.ticks(1);
        assertEquals(maxHealth, p.getMaxHealth());
        PeldaLin.postEventLockout = 0;
        Game.run("/peldalin event dodgeball");
        assertTrue(Game.has(Game.run("hurt 1"), "−2♥ per 3 minuti"));
        assertEquals(maxHealth - 4, p.getMaxHealth());
        set("dodgeballPenaltyExpiry", 1L);
        Game.ticks(1);
        assertEquals(maxHealth, p.getMaxHealth());
    }

    @Test
    void impostorHitOnTheImpostorWins() throws Exception {
        assertTrue(Game.has(Game.run("/peldalin event impostor"), "IMPOSTOR"));
        Entity impostor = p.serverLevel().getEntity((UUID) get("impostorId"));
        impostor.hurt(p.damageSources().playerAttack(p), 5f);
        assertTrue(impostor.isAlive());
        assertTrue(Game.has(Game.ticks(1), "ha trovato l'impostore"));
        assertTrue(((Collection<?>) get("impostorSuspects")).isEmpty());
        assertFalse(impostor.isAlive());
        assertBack();
    }

    @Test
    void labyrinthKeepsTheInventoryOnDiskUntilTheExit() throws Exception {
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        Game.run("/peldalin event labyrinth");
        Path saved = Game.dir.resolve("config/PeldaLin/labyrinth_inv.dat");
        assertTrue(Files.exists(saved));
        // A Difficile exit with over 4 minutes left: the netherite jackpot, with the worn elytra kept on
        set("labyrinthDifficulty", 2);
        set("labyrinthEndTick", Game.server.getTickCount() + 6000);
        moveTo((int) get("MAZE_END_X") + 0.5, 65, (int) get("MAZE_END_Z") + 0.5);
        assertTrue(Game.has(Game.ticks(1), "JACKPOT"));
        assertFalse(Files.exists(saved));
        assertBack();
        assertTrue(p.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA));
        assertTrue(p.getInventory().items.stream().anyMatch(i -> i.is(Items.NETHERITE_CHESTPLATE)));
        p.getInventory().clearContent();
        set("keepInventoryExpiry", 1L);
        PeldaLin.skipCharges = 0;
    }

    @Test
    void dodgeballShootsAndAHitEliminates() throws Exception {
        Game.run("/peldalin event dodgeball");
        ServerLevel arena = p.serverLevel();
        set("dodgeballNextArrowTick", 0);
        Game.ticks(1);
        assertEquals(1, arena.getEntitiesOfClass(net.minecraft.world.entity.projectile.Arrow.class, null, e -> true).size());
        assertTrue(Game.has(Game.run("hurt 1"), "ELIMINATO"));
        assertBack();
    }

    @Test
    void fallingGoldScoresWhereItLands() throws Exception {
        Game.run("/peldalin event fallingobj");
        set("fallingObjNextSpawnTick", 0);
        Game.ticks(1);
        int[] next = ((java.util.Queue<int[]>) get("fallingObjPending")).peek();
        next[2] = 0;
        next[3] = 0;
        moveTo(next[0] + 0.5, 65, next[1] + 0.5);
        assertTrue(Game.has(Game.ticks(1), "⬇ +1"));
        set("fallingObjEndTick", 0);
        assertTrue(Game.has(Game.ticks(2), "[FallingObjects] Score: §f1"));
        assertBack();
    }

    @Test
    void snipeScoresATargetThatBreaks() throws Exception {
        Game.run("/peldalin event snipe");
        set("snipeNextSpawnTick", 0);
        Game.ticks(1);
        UUID target = ((Map<UUID, ?>) get("snipeTargets")).keySet().iterator().next();
        p.serverLevel().getEntity(target).kill();
        assertTrue(Game.has(Game.ticks(1), "Colpito! §f1"));
        set("snipeEndTick", 0);
        assertTrue(Game.has(Game.ticks(2), "[Snipe] Bersagli: §f1"));
        assertBack();
        assertTrue(IntStream.range(0, 41).noneMatch(i -> p.getInventory().getItem(i).is(Items.BOW)));
    }

    @Test
    void pacmanWaveKillIsCountedAndTheMobsGoAtTheEnd() throws Exception {
        PeldaLin.schedulePacman("viewer");
        Game.ticks(1);
        List<UUID> mobs = List.copyOf((Collection<UUID>) get("pacmanMobIds"));
        assertEquals(4, mobs.size());
        p.serverLevel().getEntity(mobs.get(0)).hurt(p.damageSources().playerAttack(p), 1000f);
        set("pacmanExpiry", 0L);
        assertTrue(Game.has(Game.ticks(2), "Mob mangiati: §a1"));
        assertNull(p.serverLevel().getEntity(mobs.get(1)));
    }

    private static Object get(String name) throws Exception { return field(name).get(null); }

    private static void set(String name, Object value) throws Exception { field(name).set(null, value); }

    private static Field field(String name) throws Exception {
        Field f = PeldaLin.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
