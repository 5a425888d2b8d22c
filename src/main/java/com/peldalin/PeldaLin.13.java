/*
 * Builds a walled snow-block spleef arena around the world origin, then ends each player's spleef
 * run by handing out a reward tier based on seconds survived, and pays parkour rewards by score
 * tier. All event data lives in static fields shared by every player: volatile flags, millisecond
 * expiry timestamps compared against tickTimeMs, the global skipCharges counter and the
 * spleefPlayers map of per-player saved state. buildSpleef must run before a match, because
 * endSpleef tears down exactly the blocks recorded in spleefAllBlocks. The arena is removed only
 * after the last entry leaves spleefPlayers, so players who are still in the match keep their
 * floor.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;

/**
 * The mod id string must match the namespace used in the ResourceLocation ids below, so that
 * modifiers and registrations share one namespace.
 */
@Mod("peldalin")
public class PeldaLin {

    /**
     * One logger shared by every static method in the class, used for arena build and match-end
     * summaries.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

// ============================================================
// BLOCCHI
// ============================================================
    /** Blocco speciale: resistenza 2, blast resistance 6, luce 7 */
    public static final DeferredHolder<Block, Block> MARTY_BLOCK = BLOCKS.register("marty_block",
            () -> new MartyBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F).lightLevel(state -> 7)
            .sound(SoundType.AMETHYST)));

    // ── PARKOUR: buff esclusivi da score alto ────────────────────────────
    private static volatile boolean parkourNoHungerActive = false;
    /**
     * Buff expiry times are absolute milliseconds on the same clock as tickTimeMs; a buff counts
     * as active while tickTimeMs is below the stored value, so the initial 0L reads as already
     * expired.
     */
    private static volatile long parkourNoFallExpiry = 0L;
    private static volatile long parkourImmortalExpiry = 0L;
    /**
     * One counter for the whole server, not per player: every spleef and parkour reward adds to
     * the same pool.
     */
    public static volatile int skipCharges = 0;
    /**
     * Holds the moment, in tickTimeMs terms, until which new events stay blocked; endSpleef pushes
     * it 5000 ms past the current tick time.
     */
    public static volatile long postEventLockout = 0L;

    // ── SPLEEF ─────────────────────────────────────────────────────────────
    public static volatile boolean spleefActive = false;
    /**
     * A second flag next to spleefActive; endSpleef clears both once the last player has finished.
     */
    private static volatile boolean spleefGracePeriod = false;
    private static volatile long spleefNoFallExpiry = 0L;
    private static volatile long spleefPenaltyExpiry = 0L;
    /**
     * Snow positions still standing in the match, filled by buildSpleef; copy-on-write lets the
     * list be read while it changes.
     */
    private static final CopyOnWriteArrayList<BlockPos> spleefRemainingBlocks = new CopyOnWriteArrayList<>();
    /**
     * Every snow position ever placed, kept separately from the remaining list so teardown also
     * clears cells that were already broken.
     */
    private static final Set<BlockPos> spleefAllBlocks = ConcurrentHashMap.newKeySet();

    /**
     * Per-player snapshot and progress for one event: where to send the player back to, the
     * inventory, effects and hunger to restore, and counters the event logic updates while it
     * runs.
     */
    static final class EventPlayerState {
        /**
         * Dimension and exact position plus view angles the player is returned to when the event
         * ends.
         */
        ResourceKey<Level> returnWorld;
        double returnX, returnY, returnZ;
        float returnYaw, returnPitch;
        /**
         * Stays null until the inventory is captured; the restore path relies on it holding the
         * pre-event contents.
         */
        ItemStack[] savedInventory;
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * Defaults of 20 food and 5 saturation apply only until real values are copied in.
         */
        int savedFood = 20; float savedSaturation = 5f;
        int score = 0;
        int score2 = 0;
        /**
         * Every entry starts with three lives.
         */
        int lives = 3;
        /**
         * Tick counters marking when the event began and when it should stop for this player.
         */
        int endTick = 0;  int startTick = 0;
        int phase = 0;
        /**
         * Four independent millisecond timers, all starting at 0.
         */
        long[] msTimers = new long[4];
        final List<int[]> rings = new ArrayList<>();
        /**
         * Concurrent set, so several threads can add and test block ownership without extra
         * locking.
         */
        final Set<BlockPos> ownedBlocks = ConcurrentHashMap.newKeySet();
        int areaIndex = 0;
        final List<BlockPos> chain = new ArrayList<>();
        /**
         * Null until the player first stands on a parkour block.
         */
        BlockPos parkourLastBlock = null;
    }

    /**
     * Keyed by player UUID, so one player can hold only one spleef entry; an empty map means
     * nobody is left in the match.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> spleefPlayers = new ConcurrentHashMap<>();
    /**
     * Shared clock in milliseconds that every expiry field and the lockout are measured against.
     */
    public static volatile long tickTimeMs;

    /**
     * Rebuilds the arena from scratch in the given level; clearing both position sets first means
     * an earlier arena's cells are never counted twice.
     */
    private static void buildSpleef(ServerLevel world) {
        spleefRemainingBlocks.clear();
        spleefAllBlocks.clear();
        // Piattaforma neve 11×11 a y=64, centrata su (0,64,0)
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                BlockPos pos = new BlockPos(x, 64, z);
                // Flag 3 both notifies neighbouring blocks and sends the change to clients, so
                // players see the platform at once.
                world.setBlock(pos, Blocks.SNOW_BLOCK.defaultBlockState(), 3);
                spleefRemainingBlocks.add(pos);
                spleefAllBlocks.add(pos);
            }
        }
        // Fondale pietra 13×13 a y=62 (copre la neve con margine 1 blocco)
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                BlockPos pos = new BlockPos(x, 62, z);
                world.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // Muri di vetro: anello esterno della piattaforma, altezza y=63→66
        for (int y = 63; y <= 66; y++) {
            for (int i = -6; i <= 6; i++) {
                world.setBlock(new BlockPos(-6, y, i), Blocks.GLASS.defaultBlockState(), 3); // faccia -X
                world.setBlock(new BlockPos(6, y, i),  Blocks.GLASS.defaultBlockState(), 3); // faccia +X
                world.setBlock(new BlockPos(i, y, -6), Blocks.GLASS.defaultBlockState(), 3); // faccia -Z
                world.setBlock(new BlockPos(i, y, 6),  Blocks.GLASS.defaultBlockState(), 3); // faccia +Z
            }
        }
        // Logs the remaining count, which right after a build always equals the 121 placed snow
        // blocks.
        LOGGER.info("[PeldaLin] Arena spleef costruita: {} blocchi di neve.", spleefRemainingBlocks.size());
    }

    /** Fine spleef per un singolo player. */
    private static void endSpleef(MinecraftServer server, ServerPlayer player,
                                  ServerLevel spleefWorld, long elapsedMs, EventPlayerState s) {
        // Integer division truncates, so 30,999 ms counts as 30 s and still falls into the lowest
        // reward tier.
        long elapsedSec = elapsedMs / 1000L;
        logEvent("FINE spleef [" + player.getName().getString() + "]: tempo_sopravvissuto="
            + elapsedSec + "s (max 180s)");
        // Lockout post-evento di 5 secondi
        postEventLockout = tickTimeMs + 5000L;
        // The teardown check below depends on this call having run first with the shared map.
        restorePlayerFromEvent(player, spleefPlayers, server);
        // Quando tutti i player hanno terminato: rimuovi arena e pulisci tabelle
        if (spleefPlayers.isEmpty()) {
            spleefActive = false;
            spleefGracePeriod = false;
            // Without a level reference the blocks stay in the world, but the position sets are
            // still cleared.
            if (spleefWorld != null) {
                // Clears every snow cell ever placed, including ones already broken, using the
                // same flag 3 as the build.
                for (BlockPos bp : spleefAllBlocks)
                    spleefWorld.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                // Mirrors the build loops exactly: the 13×13 stone floor, then the four glass wall
                // rows from y=63 to y=66.
                for (int x = -6; x <= 6; x++)
                    for (int z = -6; z <= 6; z++)
                        spleefWorld.setBlock(new BlockPos(x, 62, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                for (int y = 63; y <= 66; y++)
                    for (int i = -6; i <= 6; i++) {
                        spleefWorld.setBlock(new BlockPos(-6, y, i), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos( 6, y, i), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos(i, y, -6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        spleefWorld.setBlock(new BlockPos(i, y,  6), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
            }
            spleefRemainingBlocks.clear();
            spleefAllBlocks.clear();
        }
        // ── Ricompense SPLEEF scalate per durata di sopravvivenza (max 180s = 3 min) ────
        if (elapsedSec <= 30) {
            // SCONFITTO: -3 cuori fino alla prossima morte
            {
                // Max health is in half-hearts, so -6.0 removes three hearts; removing by id first
                // means repeated defeats leave a single modifier instead of stacking.
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    ResourceLocation penId = ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_penalty");
                    attr.removeModifier(penId);
                    attr.addOrReplacePermanentModifier(new AttributeModifier(
                        penId, -6.0, AttributeModifier.Operation.ADD_VALUE));
                    // Clamps current health so it cannot stay above the reduced maximum.
                    if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
                    // Shared expiry field, set 300,000 ms (5 minutes) past the current tick time,
                    // whichever player was defeated.
                    spleefPenaltyExpiry = tickTimeMs + 300000L; // 5min
                }
            }
            // Title timings are fade-in, stay and fade-out in ticks; 5, 60 and 15 show the title
            // for about four seconds at 20 ticks per second.
            net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket t5 = new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 60, 15); player.connection.send(t5);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§c❄ SCONFITTO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§c-3 cuori fino alla prossima morte!")));
            // Sent to every online player, not only the one who finished.
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §c[SPLEEF] §f" + player.getName().getString()
                    + " §ccaduto in §f" + elapsedSec + "s§c! Penalità -3♥ fino alla morte!")));
        } else if (elapsedSec <= 60) {
            // BENE: +1 skip + riparazione inventario + vita piena
            skipCharges++;
            repairInventory(player);
            // Heal uses the current maximum, so any health modifier already applied sets the
            // amount restored.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 60, 15));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§a❄ BENE!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+1 skip · Riparazione · Vita piena")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §a[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +1 skip + riparazione + vita piena! ❄")));
        } else if (elapsedSec <= 90) {
            // OTTIMO: +1 skip + 1 Marty Block + 5min KeepInv + 5 cuori
            skipCharges++;
            ItemStack mb91 = new ItemStack(MARTY_BLOCK.get());
            // If add returns false, whatever it could not place is dropped at the player's feet so
            // the reward is not lost.
            if (!player.getInventory().add(mb91)) player.drop(mb91, false);
            // +5 cuori (10 punti vita) — modificatore permanente
            {
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    // +10.0 half-hearts equals five hearts; its id differs from the penalty's, so
                    // both modifiers can exist on the same player and add together.
                    ResourceLocation bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "spleef_bonus_hearts");
                    attr.removeModifier(bonId);
                    attr.addOrReplacePermanentModifier(new AttributeModifier(
                        bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            // 300,000 ms is five minutes of keep-inventory, granted through the server-wide
            // helper.
            addKeepInventory(300000L, server); // 5 minuti
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§b❄ OTTIMO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+1 skip · Marty Block · +5♥ · KeepInv 5min")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §b[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +1 skip + Marty Block + +5♥ + KeepInv 5min! ❄")));
        } else if (elapsedSec <= 2*60) {
            // IMPRESSIONANTE: +2 skip + armatura + spada/piccone diamante
            skipCharges += 2;
            // The second argument is the tier value passed to the armor helper; the top tier
            // passes 3.
            giveArmorOrAlternative(player, 2, server);
            // spada e piccone diamante
            ItemStack spl91Sword = new ItemStack(Items.DIAMOND_SWORD); if (!player.getInventory().add(spl91Sword)) player.drop(spl91Sword, false);
            ItemStack spl91Pick  = new ItemStack(Items.DIAMOND_PICKAXE); if (!player.getInventory().add(spl91Pick)) player.drop(spl91Pick, false);
            // Ten minutes written into a global field, so it is not tied to this player.
            spleefNoFallExpiry = tickTimeMs + 600000L; // no fall damage 10 min
            // 6000 ticks is five minutes at 20 ticks per second; amplifier 0 is level I.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 0, false, true)); // Speed I 5 min
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§d❄ IMPRESSIONANTE!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+2 skip · Diamante · No fall 10min · Speed I 5min")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §d[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +2 skip + diamante + no fall 10min + Speed I! 💎❄")));
        } else if (elapsedSec <= 179) {
            // Covers 121 to 179 seconds; it gives the same skip count as the tier below but
            // netherite tools.
            skipCharges += 2;
            giveArmorOrAlternative(player, 2, server);
            ItemStack spl121Sword = new ItemStack(Items.NETHERITE_SWORD); if (!player.getInventory().add(spl121Sword)) player.drop(spl121Sword, false);
            ItemStack spl121Pick  = new ItemStack(Items.NETHERITE_PICKAXE); if (!player.getInventory().add(spl121Pick)) player.drop(spl121Pick, false);
            // Amplifier 2 is level III; both effects last 6000 ticks, five minutes.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 2, false, true)); // Speed III
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6000, 0, false, true));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§6❄ LEGGENDARIO!")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§e+2 skip · Diamante + Netherite · Speed III · Slow Fall")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e❄ §6[SPLEEF] §f" + player.getName().getString()
                    + " §esopravvissuto §f" + elapsedSec + "s§e! +2 skip + diamante/netherite + Speed III + Slow Falling! 🏆❄")));
        } else {
            // 180s+: SPLEEF MASTER — +3 skip + armatura + spada/piccone netherite + keepInv + night vision
            skipCharges += 3;
            giveArmorOrAlternative(player, 3, server);
            ItemStack spl180Sword = new ItemStack(Items.NETHERITE_SWORD); if (!player.getInventory().add(spl180Sword)) player.drop(spl180Sword, false);
            ItemStack spl180Pick  = new ItemStack(Items.NETHERITE_PICKAXE); if (!player.getInventory().add(spl180Pick)) player.drop(spl180Pick, false);
            // 3,600,000 ms is one hour of keep-inventory.
            addKeepInventory(3600000L, server); // 1 ora
            // 36,000 ticks is 30 minutes; the final false makes the effect not visible.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 36000, 0, false, false));
            // Heals after the armor helper has run, using whatever maximum health the player has
            // at that point.
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 100, 20));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                Component.literal("§e⭐ SPLEEF MASTER! ⭐")));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                Component.literal("§a+3 skip · Netherite · KeepInv 1h · Night Vision")));
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(
                Component.literal("§e§l⭐ [SPLEEF MASTER] §f" + player.getName().getString()
                    + " §eha resistito 180s! §a+3 skip §8· §fNetherite completo §8· §aKeepInv 1h §8· §eNight Vision! 🎉❄")));
        }
        // Runs for every tier, after teardown and rewards.
        LOGGER.info("[PeldaLin] Spleef terminato — {}s sopravvissuto.", elapsedSec);
    }

    // ── PARKOUR TIER BONUS ───────────────────────────────────────────
    /** Applica premio scalato al livello di score parkour raggiunto. */
    private static void applyParkourReward(ServerPlayer player, int score, MinecraftServer server) {
        // A null player gets nothing, and no shared buff is changed.
        if (player == null) return;
        // Bounds are inclusive: score 10 gets nothing and 11 gets the heal tier, and so on up
        // through 200.
        if (score <= 10) {  // 1 — niente
            player.sendSystemMessage(Component.literal("§e[Parkour] Score: §f" + score + "§e — Nessun premio. Allenati! 😅"));
        } else if (score <= 30) {  // 2 — cura piena
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20f);
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §bcura completa + fame piena§a! 🎉"));
        } else if (score <= 50) {  // 3 — keep inventory 20 min
            // 1,200,000 ms is twenty minutes.
            addKeepInventory(1200000L, server);
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §eKeep Inventory +20 minuti§a! 🛡"));
        } else if (score <= 75) {  // 4 — golden armor
            ItemStack[] gold = {
                new ItemStack(Items.GOLDEN_HELMET), new ItemStack(Items.GOLDEN_CHESTPLATE),
                new ItemStack(Items.GOLDEN_LEGGINGS), new ItemStack(Items.GOLDEN_BOOTS),
                new ItemStack(Items.GOLDEN_SWORD),    new ItemStack(Items.GOLDEN_PICKAXE)
            };
            // Each piece is added on its own, and any piece that does not fit is dropped instead.
            for (ItemStack is : gold) {
                if (!player.getInventory().add(is))
                    player.drop(is, false);
            }
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §6armatura d'oro + spada + piccone§a! ⚔️"));
        } else if (score <= 100) { // 5 — cuori +10
            // 20.0 half-hearts is ten hearts, the amount named in the label.
            addParkourHearts(player, 20.0, "+10 cuori");
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §c+10 cuori permanenti§a! ❤"));
        } else if (score <= 125) { // 6 — fame illimitata permanente
            // Global flag, not per player, so it applies to whatever logic checks it for everyone.
            parkourNoHungerActive = true;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §bfame illimitata permanente§a! 🍗"));
        } else if (score <= 150) { // 7 — no fall damage 20 min
            // 1,200,000 ms past the current tick time gives twenty minutes.
            parkourNoFallExpiry = tickTimeMs + 1_200_000L;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §eno fall damage per 20 minuti§a! 🦘"));
        } else if (score <= 175) { // 8 — cuori +20
            // 40.0 half-hearts is twenty hearts.
            addParkourHearts(player, 40.0, "+20 cuori");
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §c+20 cuori permanenti§a! ❤❤"));
        } else if (score <= 200) { // 9 — immortalità 2 min
            // 120,000 ms is two minutes, stored in the shared expiry field.
            parkourImmortalExpiry = tickTimeMs + 120_000L;
            player.sendSystemMessage(Component.literal("§a[Parkour] Score §f" + score + "§a! Premio: §6immortale per 2 minuti§a! ⚡"));
        } else { // oltre 200 — PARKOUR MASTER
            addKeepInventory(3_600_000L, server);
            giveArmorOrAlternative(player, 2, server);
            // 100.0 half-hearts is fifty hearts.
            addParkourHearts(player, 100.0, "+50 cuori");
            // Assigns rather than adds, so any charges already in the shared counter are replaced
            // by exactly 3.
            skipCharges = 3;
            player.sendSystemMessage(Component.literal("§6§l[PARKOUR MASTER] §e200+ blocchi! §aKeepInv 1h + armatura diamante + §c+50 cuori §a+ §f3 skip charges§a! 🏆"));
        }
    }

}
