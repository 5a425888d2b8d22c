/*
 * Tests the mod's per-tick server work in one shared booted game: queued chat, a command parked
 * during a skip window, the automatic event timer, configured item durability and the purgatorio
 * timeout. Each test sets PeldaLin statics or private fields (through reflection), then advances
 * with Game.ticks and reads the output lines or the player's state. Because the game is shared,
 * the durability test resets what it changed, and the auto-event test ends its event.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTickTest {

    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    @Test
    void queuedChatLineReachesThePlayer() {
        PeldaLin.addMessage("§d[Twitch] §fciao dal test");
        // A single tick is enough for the queued line to reach the player's chat.
        assertTrue(Game.has(Game.ticks(1), "[chat] §d[Twitch] §fciao dal test"));
        // The tick sets tickTimeMs, which the other tests use as "now".
        assertTrue(PeldaLin.tickTimeMs > 0);
    }

    @Test
    void parkedCommandRunsWhenTheSkipWindowEnds() {
        // Tick first so tickTimeMs is current before the expiry is computed from it.
        Game.ticks(1);
        PeldaLin.skipPendingCmd = "!heal";
        PeldaLin.skipPendingUser = "viewer";
        // The expiry is 60 s ahead, so the next tick must leave the command parked.
        PeldaLin.skipPendingExpiry = PeldaLin.tickTimeMs + 60_000L;
        Game.ticks(1);
        assertEquals("!heal", PeldaLin.skipPendingCmd);
        // An expiry of 0 is already past, so the following ticks run the command and clear the
        // field.
        PeldaLin.skipPendingExpiry = 0;
        List<String> out = Game.ticks(2);
        assertNull(PeldaLin.skipPendingCmd);
        assertTrue(Game.has(out, "!heal"));
    }

    @Test
    void autoEventFiresWhenDueAndNexteventReportsIt() throws Exception {
        Game.ticks(1);
        assertTrue(Game.has(Game.run("/peldalin nextevent"), "Prossimo evento tra"));
        // Parkour is the one event a player can leave at once, so the others' tests find none running.
        Field chosen = PeldaLin.class.getDeclaredField("autoEventChosen");
        chosen.setAccessible(true);
        // Forces the next auto event to be parkour, which /ff can end at once (see the comment
        // above).
        chosen.set(null, "parkour");
        PeldaLin.postEventLockout = 0;
        // Due one tick from now with the lockout cleared, so it fires within the three ticks
        // below.
        PeldaLin.autoEventNextTick = Game.server.getTickCount() + 1;
        List<String> out = Game.ticks(3);
        assertTrue(Game.has(out, "[title] §6§l⚡ EVENTO!"));
        assertTrue(PeldaLin.isAnyEventActive(Game.server));
        Game.run("/ff");
        Game.ticks(2);
        assertFalse(PeldaLin.isAnyEventActive(Game.server));
    }

    @Test
    void customDurabilityReachesTheItemsButNotAGemmedOne() {
        // Diamond swords get 3000 max damage. The gemmed sword reads 3600, not the configured
        // 3000.
        PeldaLin.saveDurabilityConfig(Map.of("minecraft:diamond_sword", 3000));
        var inv = Game.player().getInventory();
        inv.setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        inv.setItem(1, GemType.NERA.applyToItem(new ItemStack(Items.DIAMOND_SWORD)));
        // Twenty ticks leave room for the pass that applies the config to inventory items.
        Game.ticks(20);
        assertEquals(3000, inv.getItem(0).getMaxDamage());
        assertEquals(3600, inv.getItem(1).getMaxDamage());
        // Empties the config and the two slots so other tests in the shared game see default
        // items.
        PeldaLin.saveDurabilityConfig(Map.of());
        inv.setItem(0, ItemStack.EMPTY);
        inv.setItem(1, ItemStack.EMPTY);
    }

    @Test
    void purgatorioTimeoutTakesTheGear() throws Exception {
        Game.player().getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        PeldaLin.schedulePurgatorio("viewer");
        Game.ticks(1);
        // Purgatorio takes the inventory as it starts: slot 0 is empty after one tick.
        assertTrue(Game.player().getInventory().getItem(0).isEmpty());
        // Past the choice window the chests go and the saved gear is not given back.
        Field players = PeldaLin.class.getDeclaredField("purgatorioPlayers");
        players.setAccessible(true);
        // Sets every player's state expiry to 1, long in the past, so the next tick times each one
        // out.
        for (Object st : ((Map<?, ?>) players.get(null)).values()) {
            Field expiry = st.getClass().getDeclaredField("expiry");
            expiry.setAccessible(true);
            expiry.setLong(st, 1L);
        }
        List<String> out = Game.ticks(1);
        assertTrue(Game.has(out, "Tempo scaduto"));
        var inv = Game.player().getInventory();
        // Checks every slot, so the diamonds were not handed back anywhere.
        for (int i = 0; i < inv.getContainerSize(); i++) assertFalse(inv.getItem(i).is(Items.DIAMOND));
    }
}
