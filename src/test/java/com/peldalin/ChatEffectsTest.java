/*
 * Checks that viewer chat commands, queued through TwitchIRCClient.executeScheduledCommand or the
 * PeldaLin schedule methods, change the one booted player ("Dev") only when the game ticks. Each
 * test runs the command, ticks with Game.ticks, and then checks the printed broadcast and the
 * changed world or player state.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatEffectsTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    @Test
    void potionGivenAndSizeWornOffAtExpiry() throws Exception {
        ServerPlayer p = Game.player();
        // Both commands are queued before any tick runs, so the two ticks below apply them
        // together.
        TwitchIRCClient.executeScheduledCommand("!nausea", "viewer");
        TwitchIRCClient.executeScheduledCommand("!size", "viewer");
        assertTrue(Game.has(Game.ticks(2), "§fviewer §eha lanciato §bNausea§e su §fDev"));
        assertTrue(p.hasEffect(MobEffects.CONFUSION));
        // The size effect moves max health away from the default 20, and it is put back when its
        // expiry passes.
        assertTrue(p.getMaxHealth() != 20f);
        // sizeExpiry is private and static, so reflection reaches the live map; writing 0L as the
        // player's expiry makes it due at the next tick without waiting.
        Field f = PeldaLin.class.getDeclaredField("sizeExpiry");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Long> expiry = (Map<UUID, Long>) f.get(null);
        expiry.put(p.getUUID(), 0L);
        Game.ticks(1);
        assertEquals(20f, p.getMaxHealth());
        // The tick that restores max health also removes the player's entry, leaving the map
        // empty.
        assertTrue(expiry.isEmpty());
    }

    @Test
    void tamedWolvesSpawnNearTheTarget() {
        ServerPlayer p = Game.player();
        TwitchIRCClient.executeScheduledCommand("!wolf", "viewer");
        Game.ticks(1);
        // The box reaches 6 blocks each way horizontally and 1 block up and down from the player's
        // position.
        List<Wolf> wolves = p.serverLevel().getEntitiesOfClass(Wolf.class,
                new AABB(p.getX() - 6, p.getY() - 1, p.getZ() - 6, p.getX() + 6, p.getY() + 1, p.getZ() + 6));
        assertEquals(3, wolves.size());
        wolves.forEach(w -> assertEquals(p.getUUID(), w.getOwnerUUID()));
    }

    @Test
    void gearUpgradedAndDurabilityLeftAtOneUse() {
        var inv = Game.player().getInventory();
        // Clearing the inventory first puts the sword in slot 0 and the pickaxe in slot 1.
        inv.clearContent();
        inv.setItem(0, new ItemStack(Items.IRON_SWORD));
        inv.setItem(1, new ItemStack(Items.DIAMOND_PICKAXE));
        TwitchIRCClient.executeScheduledCommand("!upgrade", "viewer");
        Game.ticks(1);
        TwitchIRCClient.executeScheduledCommand("!durability_zero", "viewer");
        Game.ticks(1);
        assertTrue(inv.getItem(0).is(Items.GOLDEN_SWORD));
        assertTrue(inv.getItem(1).is(Items.NETHERITE_PICKAXE));
        ItemStack pick = inv.getItem(1);
        // A damage value of max minus 1 leaves the pickaxe with exactly one use.
        assertEquals(pick.getMaxDamage() - 1, pick.getDamageValue());
    }

    @Test
    void namedTargetHitOnlyWhenOnline() {
        ServerPlayer p = Game.player();
        p.setHealth(5f);
        // No player named "Nessuno" is online, so no heal runs, nothing is broadcast and health
        // stays at 5.
        PeldaLin.scheduleHeal(PeldaLin.encTarget("viewer", "Nessuno"));
        assertFalse(Game.has(Game.ticks(2), "ha curato"));
        assertEquals(5f, p.getHealth());
        PeldaLin.scheduleHeal(PeldaLin.encTarget("viewer", "Dev"));
        assertTrue(Game.has(Game.ticks(2), "§fviewer §eha curato §fDev"));
        assertEquals(p.getMaxHealth(), p.getHealth());
    }
}
