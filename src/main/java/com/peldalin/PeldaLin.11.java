/*
 * Keeps a Minecraft server mod's shared state: chat-triggered effects, timed auto-events that take
 * players to event dimensions, and the Purgatorio flow, in which a player's saved inventory comes
 * back through a chest whose contents depend on one of three choices. Usernames are queued through
 * the public schedule methods, and volatile flags show which event is running. For Purgatorio,
 * per-player state in purgatorioPlayers holds the saved gear and the temporary blocks; the chest
 * is opened with a modified copy, and closing it or timing out ends the flow. Choice 3 also stores
 * a timed emergency backup before the player is killed.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")
public class PeldaLin {
    /**
     * Shared logger, written to by scheduleRandom when a random effect is run.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // ── Purgatorio ────────────────────────────────────────────────────────────

    private static final ConcurrentLinkedQueue<String> pendingPurgatorio       = new ConcurrentLinkedQueue<>();
    /**
     * The three queues only receive usernames from the public schedule methods; concurrent queues
     * let any thread append without locking.
     */
    private static final ConcurrentLinkedQueue<String> pendingRestorePurgatorio = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> pendingRestoreEvent      = new ConcurrentLinkedQueue<>();

    // ── Auto-events ───────────────────────────────────────────────────────────

    private static volatile boolean parkourActive   = false; // parkour
    /**
     * The event flags are volatile so that a write on one thread is seen at once by threads
     * calling isAnyEventActive.
     */
    public static volatile boolean sumoActive       = false; // sumo
    private static volatile boolean dropperActive   = false; // dropper
    public static volatile boolean spleefActive     = false; // spleef
    public static volatile boolean impostorActive   = false; // impostor
    /**
     * Server tick at which the impostor event stops counting as active; isAnyEventActive compares
     * it with server.getTickCount().
     */
    private static volatile int impostorEndTick     = 0;
    private static volatile boolean elytraActive    = false;
    public static volatile boolean minefieldActive  = false;   // minefield
    public static volatile boolean squidgameActive  = false;   // squidgame
    private static volatile boolean simonActive     = false;
    private static volatile boolean colorRunActive  = false;
    private static volatile boolean memoryActive    = false;
    private static volatile boolean labyrinthActive = false;
    static volatile boolean dodgeballActive      = false;

    static volatile boolean fallingObjActive     = false;
    static volatile boolean snipeActive          = false;

    /**
     * Millisecond clock used for expiry checks; backupPurgatorioInventory adds the rollback window
     * to this value, not to the system clock.
     */
    public static volatile long tickTimeMs = 0;
    /** KeepInventory temporaneo */
    private static volatile boolean keepInventoryActive  = false;
    /**
     * Expiry of the temporary keepInventory; endPurgatorioChestClosed resets it to 0 together with
     * the other two flags.
     */
    private static volatile long keepInventoryExpiry     = 0;
    private static volatile boolean keepInventoryPersistent = false;

    // ── Purgatorio system ─────────────────────────────────────────────────────

    private static final class PurgatorioState {
        /**
         * Starts at phase 1; the three positions and world record where the temporary Purgatorio
         * blocks were placed.
         */
        int phase      = 1;
        BlockPos pos1, pos2, pos3;
        ServerLevel world;
        /**
         * Concurrent set of every temporary block, so cleanupPurgatorio can turn each one back
         * into air.
         */
        Set<BlockPos> placed       = ConcurrentHashMap.newKeySet();
        /**
         * Saved gear from before Purgatorio; openPurgatorioChestMenu and
         * restorePurgatorioInventory read it in the order armor, offhand, inventory.
         */
        List<ItemStack> savedInv   = new ArrayList<>();
        List<ItemStack> savedArmor = new ArrayList<>();
        ItemStack savedOffhand     = ItemStack.EMPTY;
        long expiry;
        /**
         * A value of 0 marks a chest that was never opened; any other value is the
         * tickTimeMs-style time of opening.
         */
        long chestOpenMs  = 0; // 0 = chest non ancora aperta
        /** mappa slot-chest → indice scelta (1=Salvezza, 2=Sacrificio, 3=Ricchezza) */
        int[] choiceMap           = new int[]{1, 2, 3};
        /**
         * Stays 0 until a choice is recorded; endPurgatorioChestClosed acts only on 3, so 0, 1 and
         * 2 just remove the blocks.
         */
        int   selectedChoice      = 0;  // scelta letta alla chiusura della chest
    }

    /**
     * One state per player UUID; cleanupPurgatorio removes the entry, so a second cleanup finds
     * null and does nothing.
     */
    private static final ConcurrentHashMap<UUID, PurgatorioState> purgatorioPlayers;
    /**
     * UUIDs whose next death was caused by the Ricchezza choice; the UUID is added just before the
     * fatal damage.
     */
    private static final Set<UUID> purgatorioPendingKills;
    /** Backup inventario per il rollback */
    private static final ConcurrentHashMap<UUID, PurgatorioEmergency> purgatorioEmergencies;
    /**
     * Deep copy of a Ricchezza player's saved gear, kept until expiry so it can be rolled back.
     */
    private static final class PurgatorioEmergency {
        List<ItemStack> inv      = new ArrayList<>();
        List<ItemStack> armor    = new ArrayList<>();
        ItemStack offhand        = ItemStack.EMPTY;
        long expiry;
    }

    /** Apre la chest con l'inventario salvato, modificato secondo la scelta. */
    private static void openPurgatorioChestMenu(int choice, ServerPlayer player, PurgatorioState st) {
        // Costruisce la lista ordinata di tutto (armor + offhand + inv)
        List<ItemStack> all = new ArrayList<>();
        // Armor goes first, then the offhand, then the main inventory; with 4 armor pieces the
        // inventory starts at chest slot 5, before empty entries are skipped.
        all.addAll(st.savedArmor);
        all.add(st.savedOffhand);
        all.addAll(st.savedInv);

        // Bonus in base alla scelta
        if (choice == 1) {
            // Salvezza adds one stack of 5 golden apples at the end of the list.
            all.add(new ItemStack(Items.GOLDEN_APPLE, 5));
        } else if (choice == 3) {
            // Ricchezza adds six stacks of 64, one per material, after the saved gear.
            for (Item mat : new Item[]{
                    Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
                    Items.NETHERITE_INGOT, Items.DIAMOND, Items.EMERALD}) {
                all.add(new ItemStack(mat, 64));
            }
        }

        // Costruisce il container 54 slot, saltando gli stack vuoti
        var container = new SimpleContainer(54);
        // Chest slots fill in order, and empty stacks take no slot. Entries after slot 53 are
        // skipped, so with a full inventory some bonus stacks may not fit.
        int slot = 0;
        for (ItemStack src : all) {
            if (src.isEmpty() || slot >= 54) continue;
            // Each entry is copied, so repairs and damage apply only to the chest contents and
            // never to the saved lists.
            ItemStack copy = src.copy();
            switch (choice) {
                // Salvezza repairs fully: damage 0 means full durability.
                case 1 -> { if (copy.isDamageableItem()) copy.setDamageValue(0); }
                // Sacrificio sets damage to max minus one, so one use is left; a max of 250 gives
                // damage 249.
                case 2 -> { if (copy.isDamageableItem()) copy.setDamageValue(copy.getMaxDamage() - 1); }
                // case 3 ricchezza: nessuna modifica
            }
            container.setItem(slot++, copy);
        }

        // The default branch covers choice 3 and any other value, so an unexpected choice shows
        // the Ricchezza title.
        Component title = switch (choice) {
            case 1 -> Component.literal("§a⚔ SALVEZZA §7— tutto riparato + bonus");
            case 2 -> Component.literal("§e⚔ SACRIFICIO §7— tutto con durabilità 1");
            default -> Component.literal("§c⚔ RICCHEZZA §7— prendi... poi muori");
        };

        // The container exists only inside this provider; what the player takes or leaves is not
        // written back to the state.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.sixRows(id, inv, container),
                title
        ));
    }

    /**
     * Pulisce lo stato purgatorio e rimuove i blocchi temporanei.
     * NON restituisce l'inventario.
     */
    private static void cleanupPurgatorio(UUID uid) {
        // Removing before clearing blocks means only the first caller gets the state, so blocks
        // are cleared once.
        PurgatorioState st = purgatorioPlayers.remove(uid);
        if (st == null) return;
        if (st.world != null) {
            // Flag 3 updates neighbors and sends the change to clients, so the blocks vanish
            // visibly.
            for (BlockPos b : st.placed) st.world.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Timeout — il player non ha scelto: chest sparisce + inventario perso. */
    private static void endPurgatorioTimeout(UUID uid, ServerPlayer player, MinecraftServer server) {
        // Only removes the blocks and the state; no inventory is restored or backed up here, which
        // matches the announced total loss.
        cleanupPurgatorio(uid);
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§c⏰ [Purgatorio] §f" + player.getName().getString() + " §enon ha scelto in tempo — §c§lHA PERSO TUTTO§r§e! ⚠")));
        player.sendSystemMessage(Component.literal("§c§l⏰ Tempo scaduto! §eL'indecisione ha un prezzo... il tuo inventario è SPARITO. ☠"));
    }

    /**
     * Chiusura della chest: rimuove i blocchi temporanei.
     * Ricchezza: l'inventario viene svuotato (con backup di emergenza) e il player muore.
     */
    private static void endPurgatorioChestClosed(UUID uid, ServerPlayer player, MinecraftServer server) {
        // Reads the state without removing it, because cleanupPurgatorio below must still find and
        // remove it.
        PurgatorioState st = purgatorioPlayers.get(uid);
        if (st == null) return;
        // The choice is copied before cleanup, because the state leaves the map at that point.
        int choice = st.selectedChoice;

        // The backup holds copies of the saved gear with a five-minute expiry, so the loss can be
        // undone later.
        if (choice == 3) {
            // Backup emergenza prima di uccidere
            backupPurgatorioInventory(uid, st);
        }

        // Rimuove tutti i blocchi temporanei
        cleanupPurgatorio(uid);

        // Choices 1 and 2 end here once the blocks are removed.
        if (choice == 3) {
            // ── Ricchezza: inventario perso → muore ──
            // Svuota l'inventario prima di uccidere per assicurarsi che non venga droppato
            player.getInventory().clearContent();
            for (var sl : new EquipmentSlot[]{
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET}) {
                player.setItemSlot(sl, ItemStack.EMPTY);
            }
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            // Spegne keepInventory
            keepInventoryActive     = false;
            keepInventoryExpiry     = 0;
            keepInventoryPersistent = false;
            GameRules.BooleanValue kiRule = server.overworld().getGameRules()
                    .getRule(GameRules.RULE_KEEPINVENTORY);
            kiRule.set(false, server);
            // Segna la morte come uccisione del Purgatorio
            purgatorioPendingKills.add(uid);
            // Float.MAX_VALUE with the generic kill source makes sure the damage is lethal.
            player.hurt(player.serverLevel().damageSources().genericKill(), Float.MAX_VALUE);
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                    Component.literal("§c💀 [Purgatorio] §f" + player.getName().getString()
                            + " §eha scelto la §c§lRICCHEZZA§r§e... e ora è §c§lMORTO§r§e! 🔥")));
        }
    }

    // ── Helpers purgatorio ────────────────────────────────────────────────────

    private static void restorePurgatorioInventory(ServerPlayer player, PurgatorioState st) {
        // The slot order matches the order of savedArmor: index 0 goes to HEAD and index 3 to
        // FEET; extra entries past four are ignored.
        var armorSlots = new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
        for (int i = 0; i < st.savedArmor.size() && i < armorSlots.length; i++)
            player.setItemSlot(armorSlots[i], st.savedArmor.get(i).copy());
        // The offhand is always overwritten, even with an empty stack.
        player.setItemSlot(EquipmentSlot.OFFHAND, st.savedOffhand.copy());
        // Saved inventory index i goes back to inventory slot i. Empty saved entries are skipped,
        // so whatever sits in those slots now stays there.
        for (int i = 0; i < st.savedInv.size(); i++) {
            ItemStack s = st.savedInv.get(i);
            if (!s.isEmpty()) player.getInventory().setItem(i, s.copy());
        }
        // Pushes the changed slots to the client so the restored items appear at once.
        player.containerMenu.sendAllDataToRemote();
    }

    /**
     * Each stack is copied, so later changes to the live state cannot change the backup.
     */
    private static void backupPurgatorioInventory(UUID uid, PurgatorioState st) {
        PurgatorioEmergency em = new PurgatorioEmergency();
        for (ItemStack s : st.savedInv)   em.inv.add(s.copy());
        for (ItemStack s : st.savedArmor) em.armor.add(s.copy());
        em.offhand = st.savedOffhand.copy();
        // The window is 300,000 ms, five minutes from the current tickTimeMs.
        em.expiry  = tickTimeMs + 300_000L; // 5 min finestra rollback
        purgatorioEmergencies.put(uid, em);
    }

    // ── Public schedulers ─────────────────────────────────────────────────────

    public static void schedulePurgatorio(String username)      { pendingPurgatorio.add(username); }
    /**
     * Both restore schedulers only queue the name, so the restore runs later on whichever code
     * drains the queue.
     */
    public static void scheduleRestorePurgatorio(String username) { pendingRestorePurgatorio.add(username); }
    public static void scheduleRestoreEvent(String username)     { pendingRestoreEvent.add(username); }

    /** Intervallo in tick tra eventi automatici. */
    private static int autoEventIntervalTicks() {
        // The config value is in seconds and is turned into ticks at 20 per second; the default of
        // 1800 s gives 36,000 ticks, that is 30 minutes.
        return TwitchIRCClient.COOLDOWNS.getOrDefault("auto_event_interval", 1800) * 20;
    }

    /**
     * Each entry is a deferred call, so only the picked effect runs. Every entry has the same
     * chance: with N entries each has probability 1/N.
     */
    public static void scheduleRandom(String username) {
        Random rand = new Random();
        // The Boom and MobSpawn amounts are drawn only when their entry is picked: 1 to 10 for
        // Boom and 1 to 5 for MobSpawn.
        List<Runnable> pool = List.of(
                () -> scheduleHungry(username),        () -> scheduleHeal(username),
                () -> scheduleFeed(username),           () -> scheduleLevitate(username),
                () -> scheduleWeb(username),            () -> scheduleItemDamage(username),
                () -> scheduleAnvil(username),          () -> scheduleLava(username),
                () -> scheduleCreeper(username),        () -> scheduleWeather(username),
                () -> scheduleDisco(username),          () -> scheduleCurse(username),
                () -> scheduleNausea(username),         () -> scheduleWeakness(username),
                () -> scheduleDrop(username),           () -> scheduleKnockback(username),
                () -> scheduleSpeed(username),          () -> scheduleBaby(username),
                () -> scheduleLightning(username),      () -> scheduleFire(username),
                () -> scheduleTP(username),             () -> scheduleFly(username),
                () -> scheduleShuffle(username),        () -> scheduleEnchant(username),
                () -> scheduleSteal(username),          () -> scheduleVision(username),
                () -> scheduleBoom(1 + rand.nextInt(10), username),
                () -> scheduleMobSpawn(1 + rand.nextInt(5), username),
                () -> scheduleGlowing(username),        () -> scheduleMiningFatigue(username),
                () -> scheduleInvisible(username),      () -> scheduleFillSlots(username),
                () -> scheduleTntRain(username),        () -> scheduleAnvilRain(username),
                () -> scheduleSandTrap(username),       () -> scheduleExplode(username),
                () -> scheduleHorse(username),          () -> scheduleSlimeArmy(username),
                () -> scheduleArrowRain(username),      () -> scheduleBatArmy(username),
                () -> schedulePhantom(username),        () -> scheduleWarden(username),
                () -> scheduleFirework(username),       () -> scheduleArmorStrip(username),
                () -> scheduleXray(username),           () -> scheduleDigDown(username),
                () -> schedulePotionShower(username),   () -> scheduleLaunch(username),
                () -> scheduleSwapDim(username),        () -> scheduleLootDrop(username),
                () -> scheduleInvert(username),         () -> scheduleHotswap(username),
                () -> scheduleUnenchant(username),      () -> scheduleLightningStorm(username),
                () -> scheduleHero(username),           () -> scheduleFloorIsLava(username),
                () -> scheduleKeepMoving(username),     () -> scheduleBouncy(username),
                () -> scheduleCloneArmy(username),
                () -> scheduleScare(username),          () -> scheduleLottery(username),
                () -> scheduleRussianRoulette(username),
                () -> scheduleShrineCommand(username),
                () -> scheduleRepair(username),         () -> scheduleWolf(username),
                () -> scheduleVip(username),
                () -> scheduleConfusion(username),      () -> scheduleInvertHealth(username),
                () -> scheduleCameraman(username),      () -> scheduleTimeTrial(username),
                () -> schedulePrison(username),
                () -> scheduleOverheal(username),       () -> scheduleTimebomb(username),
                () -> scheduleFreeze(username),         () -> scheduleDrunk(username),
                () -> scheduleHotPotato(username),      () -> scheduleSize(username),
                () -> scheduleDoubleOrNothing(username),() -> schedulePossessed(username)
        );
        // nextInt(size) gives an index from 0 to size minus 1, so every entry can be picked.
        pool.get(rand.nextInt(pool.size())).run();
        LOGGER.info("[PeldaLin] {} ha usato !random!", username);
    }

    // ── Auto-events pubblici ──────────────────────────────────────────────────

    public static String autoEventDisplayName(String event) {
        // Maps event ids to colored labels; an unknown id comes back as white raw text, so callers
        // never get null.
        return switch (event) {
            case "parkour"      -> "§6🏃 Parkour";
            case "sumo"         -> "§e🥊 Sumo";
            case "dropper"      -> "§b🎯 Dropper";
            case "spleef"       -> "§b❄ Spleef";
            case "elytra"       -> "§3✈ Elytra";
            case "minefield"    -> "§a💣 Minefield";
            case "squidgame"    -> "§e🦑 Squid Game";
            case "simon_says"   -> "§d🎭 Simon Says";
            case "color_run"    -> "§5🎨 Color Run";
            case "memory"       -> "§9🧠 Memory";
            case "impostor"     -> "§c🕵 Impostor";
            case "labyrinth"    -> "§a🗺 Labyrinth";
            case "dodgeball"    -> "§c🎯 Dodge Ball";
            case "fallingobj"   -> "§6⬇ Falling Objects";
            case "snipe"        -> "§e🎯 Snipe";
            default             -> "§f" + event;
        };
    }

    /**
     * Returns true if any event flag is set. Impostor counts only while the current tick is below
     * impostorEndTick, so a flag that was never reset stops blocking other events once that tick
     * has passed.
     */
    public static boolean isAnyEventActive(MinecraftServer server) {
        return parkourActive || sumoActive || dropperActive
                || spleefActive || elytraActive || minefieldActive || squidgameActive
                || simonActive || colorRunActive || memoryActive
                || labyrinthActive || dodgeballActive
                || fallingObjActive || snipeActive
                || (impostorActive && server.getTickCount() < impostorEndTick);
    }

    /** Restituisce true se il player è in una delle dimensioni evento. */
    private static boolean isPlayerInEventDim(ServerPlayer player) {
        // Compares the player's dimension key with each event dimension's key; any match counts,
        // and no event flag is checked.
        ResourceKey<Level> d = player.level().dimension();
        return d.equals(VoidDimension.WORLD_KEY)   || d.equals(SumoDimension.WORLD_KEY)
            || d.equals(DropperDimension.WORLD_KEY) || d.equals(SpleefDimension.WORLD_KEY)
            || d.equals(ElytraDimension.WORLD_KEY) || d.equals(MinefieldDimension.WORLD_KEY)
            || d.equals(SquidGameDimension.WORLD_KEY)
            || d.equals(SimonDimension.WORLD_KEY)   || d.equals(ColorRunDimension.WORLD_KEY)
            || d.equals(MemoryDimension.WORLD_KEY)  || d.equals(LabyrinthDimension.WORLD_KEY)
            || d.equals(DodgeballDimension.WORLD_KEY)
            || d.equals(FallingObjDimension.WORLD_KEY)
            || d.equals(SnipeDimension.WORLD_KEY);
    }

    /**
     * Avvia un auto-event: annuncia ai player e schedula l'evento.
     */
    public static void fireAutoEvent(String event, MinecraftServer server) {
        // The label is computed once and used for every player's subtitle and chat line.
        String display = autoEventDisplayName(event);

        // Annuncia a tutti i player
        server.getPlayerList().getPlayers().forEach(p -> {
            // Title timing in ticks: 5 to fade in, 80 to stay, 20 to fade out, about 5 seconds in
            // total.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 80, 20));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal("§6§l⚡ EVENTO!")));
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal(display + " §fsta iniziando!")));
            p.sendSystemMessage(Component.literal(
                    "§6[AutoEvent] §fL'evento " + display + " §fè iniziato! " +
                    "Prossimo evento tra §e30 minuti§f."));
        });
        // The announcement and the log entry happen before the switch, so an unknown event name is
        // still announced, but nothing gets scheduled for it.
        logEvent("AUTO-EVENT avviato: " + event);

        // Every branch passes the label "[AutoEvent]" as the requester; falling objects and snipe
        // also receive the server.
        switch (event) {
            case "parkour"   -> scheduleParkour("[AutoEvent]");
            case "sumo"      -> scheduleSumo("[AutoEvent]");
            case "dropper"   -> scheduleDropper("[AutoEvent]");
            case "spleef"    -> scheduleSpleef("[AutoEvent]");
            case "elytra"    -> scheduleElytra("[AutoEvent]");
            case "minefield" -> scheduleMinefield("[AutoEvent]");
            case "squidgame" -> scheduleSquidgame("[AutoEvent]");
            case "simon_says"-> scheduleSimon("[AutoEvent]");
            case "color_run" -> scheduleColorRun("[AutoEvent]");
            case "memory"    -> scheduleMemory("[AutoEvent]");
            case "impostor"  -> scheduleImpostor("[AutoEvent]");
            case "labyrinth" -> scheduleLabyrinth("[AutoEvent]");
            case "dodgeball"  -> scheduleDodgeball("[AutoEvent]");
            case "fallingobj" -> scheduleFallingObjInternal("[AutoEvent]", server);
            case "snipe"      -> scheduleSnipeInternal("[AutoEvent]", server);
        }
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    /** Trova un Y sicuro per (x, z): nel Nether cerca uno spazio libero di due blocchi sopra un blocco solido. */
    private static double findSafeY(ServerLevel world, int x, int z) {
        // The Nether has a roof, so a heightmap would return the top of it; here the code scans
        // down for a free spot instead.
        if (world.dimension() == Level.NETHER) {
            // Scans from y=80 down to y=10 and returns the first y with air at y and y+1 over a
            // non-air block at y-1. For example, air at 64 and 65 over netherrack at 63 gives 64.
            for (int y = 80; y >= 10; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (world.getBlockState(p).isAir()
                        && world.getBlockState(p.above()).isAir()
                        && !world.getBlockState(new BlockPos(x, y - 1, z)).isAir()) {
                    return y;
                }
            }
            // Falls back to y=32 if the column has no such spot; the block there is not checked.
            return 32;
        }
        // In other dimensions the result is one above the topmost non-air block from
        // WORLD_SURFACE, so a surface at 70 gives 71.
        return world.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z)).getY() + 1;
    }

    /**
     * Sceglie la prossima posizione del parkour.
     */
    private static BlockPos nextParkourBlock(BlockPos from, Random rnd) {
        // Dy: -1=scende, 0=piano, +1=sale — distribuzione uniforme
        int dy = rnd.nextInt(3) - 1;
        // Dz: laterale +/-
        int dz = rnd.nextInt(3) - 1;
        // Dx: 2 se sale con spostamento laterale, fino a 4 se dritto senza salire, altrimenti 2-3
        int dx = (dy > 0 && dz != 0) ? 2
                : (dy <= 0 && dz == 0) ? (2 + rnd.nextInt(3)) : (2 + rnd.nextInt(2));
        // Limita Y tra 59 e 70: fuori dai limiti resta alla stessa altezza
        int newY = from.getY() + dy;
        // A step that would go below 59 or above 70 keeps the old height instead of being clamped
        // to the limit. For example, from y=70 a dy of +1 gives 71, so the block stays at 70.
        if (newY < 59) newY = from.getY();
        if (newY > 70) newY = from.getY();
        // X always grows by 2 to 4 blocks, so the course only moves in the positive X direction.
        // Rising while moving sideways always takes exactly 2, the shortest gap.
        return new BlockPos(from.getX() + dx, newY, from.getZ() + dz);
    }

}
