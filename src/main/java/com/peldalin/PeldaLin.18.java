/*
 * Runs timed minigames for every online player and ends each one per player with tiered rewards or
 * penalties. These are a dodgeball round, a falling-objects platform round and a bow target round
 * called snipe. A schedule method only queues a trigger name while its game is inactive, and the
 * matching Internal method does the actual start. That start records every online player's state
 * into a per-game map, teleports them to a dedicated level, builds a 13×13 platform once and sets
 * the start, end and next-spawn ticks. The end methods restore one player at a time and tear the
 * arena down only when that game's map is empty. Results feed the shared skipCharges counter and
 * postEventLockout.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")

public class PeldaLin {

    /**
     * Shared by all games here, for both the event log and error reports such as a missing
     * dimension.
     */
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared reward counter that every game's end method raises: +1 or +2 per good result, never
     * lowered in this class.
     */
    public static volatile int  skipCharges  = 0;
    /**
     * Set by every end method to 5000 past tickTimeMs, so it marks a short window after any player
     * finishes a game.
     */
    public static volatile long postEventLockout = 0L;

    // ── Dodgeball ─────────────────────────────────────────────────────────────
    static volatile boolean        dodgeballActive    = false;
    /**
     * The elapsed time in endDodgeball is measured from this tick, and the reward tier is chosen
     * from that time.
     */
    private static volatile int    dodgeballStartTick = 0;
    /**
     * Every block position placed for the dodgeball arena; endDodgeball turns each one to air
     * before clearing the set, so a placement missing from here would survive cleanup.
     */
    private static final java.util.Set<net.minecraft.core.BlockPos> dodgeballAllBlocks = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ── Falling Objects ───────────────────────────────────────────────────────
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> pendingFallingObj = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Flipped true only by scheduleFallingObjInternal and false only when the last participant
     * leaves endFallingObj; scheduleFallingObj refuses to queue while it is true.
     */
    static volatile boolean        fallingObjActive   = false;
    /**
     * Set 40 ticks after the current tick when the game starts, which gives teleported players
     * about two seconds before play.
     */
    private static volatile int    fallingObjStartTick = 0;
    /**
     * 900 ticks after the start tick, which is 45 seconds at 20 ticks per second.
     */
    private static volatile int    fallingObjEndTick   = 0;
    /**
     * One score shared by all participants rather than one per player, so every player who ends
     * gets the same tier.
     */
    private static volatile int    fallingObjScore     = 0;
    /**
     * First spawn tick is start + 20, one second into the round.
     */
    private static volatile int    fallingObjNextSpawnTick = 0;
    // Falling Objects — blocchi da spawnare
    private static final java.util.concurrent.ConcurrentLinkedQueue<int[]> fallingObjPending    = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Keyed by platform position with an integer value; emptied both when the platform is rebuilt
     * and when the last player leaves, so no entries carry over between rounds.
     */
    private static final java.util.concurrent.ConcurrentHashMap<BlockPos, Integer> fallingObjIndicators = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Snipe ─────────────────────────────────────────────────────────────────
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> pendingSnipe = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Same lifecycle as fallingObjActive: true from scheduleSnipeInternal until the last snipe
     * participant is restored.
     */
    static volatile boolean           snipeActive        = false;
    private static volatile int       snipeStartTick     = 0;
    /**
     * Start + 1200 ticks, which is 60 seconds at 20 ticks per second.
     */
    private static volatile int       snipeEndTick       = 0;
    private static volatile int       snipeScore         = 0;
    private static volatile int       snipeMissed        = 0;
    private static volatile int       snipeNextSpawnTick = 0;
    /**
     * Maps each spawned armor stand's UUID to the tick at which it expires; it is filled by
     * spawnSnipeTarget and wiped at each snipe start.
     */
    private static final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Integer> snipeTargets = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Per-game participant maps. Starts fill them through savePlayerToEvent, and ends hand them to
     * restorePlayerFromEvent; once a map is empty, its game's arena is torn down.
     */
    private static final ConcurrentHashMap<UUID, EventPlayerState> dodgeballPlayers  = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> fallingObjPlayers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, EventPlayerState> snipePlayers      = new ConcurrentHashMap<>();
    /**
     * All lockout deadlines are computed from this value, so it must be updated before the end
     * methods run.
     */
    public static volatile long tickTimeMs;

    /**
     * Ends dodgeball for one player. survived selects the full-win branch, and otherwise the
     * elapsed seconds pick one of three tiers. Shared arena cleanup happens only when this player
     * was the last participant.
     */
    static void endDodgeball(MinecraftServer server, ServerPlayer player, ServerLevel dbWorld, boolean survived) {
        // Returns early only when the game is already off and nobody is left to restore, so a
        // repeated call after full cleanup does nothing.
        if (!dodgeballActive && dodgeballPlayers.isEmpty()) return;
        logEvent("FINE dodgeball [" + player.getName().getString() + "]: survived=" + survived);
        // The lockout and effect removal come before the restore, so they apply to every ending
        // player, not only the last.
        postEventLockout = tickTimeMs + 5000;
        player.removeAllEffects();
        restorePlayerFromEvent(player, dodgeballPlayers, server);
        // Checked after this player is restored, so the block and arrow cleanup runs once, for the
        // final participant.
        if (dodgeballPlayers.isEmpty()) {
            dodgeballActive = false;
            if (dbWorld != null) {
                for (net.minecraft.core.BlockPos pos : dodgeballAllBlocks) {
                    dbWorld.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                // The centre support block under the platform is cleared separately, because it is
                // placed apart from the platform blocks.
                dbWorld.setBlock(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                // The box spans the full horizontal world border range and Y −512..512, so every
                // arrow in the dodgeball level is discarded, including ones that hit nothing.
                dbWorld.getEntitiesOfClass(net.minecraft.world.entity.projectile.Arrow.class,
                    new net.minecraft.world.phys.AABB(-30_000_000, -512, -30_000_000, 30_000_000, 512, 30_000_000), e -> true)
                    .forEach(net.minecraft.world.entity.Entity::discard);
            }
            dodgeballAllBlocks.clear();
        }

        // Clamped at zero in case the start tick lies ahead of the server tick. Integer division
        // then floors the seconds: 799 ticks gives 39 s, which lands in the middle tier.
        int ticksSurvived = Math.max(0, server.getTickCount() - dodgeballStartTick);
        int secsSurvived  = ticksSurvived / 20;

        if (!survived) {
            // Under 20 s costs −4 max health (two hearts). From 20 to 39 s gives a full heal and
            // feed. From 40 s it also gives a skip and buffs.
            if (secsSurvived < 20) {
                net.minecraft.resources.ResourceLocation penId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "dodgeball_penalty");
                net.minecraft.world.entity.ai.attributes.AttributeModifier modifier =
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(penId, -4.0,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                    player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                // The id check stops a second penalty from stacking while one is active. A
                // transient modifier is not saved with the player.
                if (attr != null && !attr.hasModifier(penId)) {
                    attr.addTransientModifier(modifier);
                    // Clamps current health to the new, lower maximum.
                    player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                    // Removes the penalty after 3 minutes, on a separate daemon thread so the
                    // server thread is never blocked. It strips the modifier id from every online
                    // player, not just this one. If the thread is interrupted, it restores the
                    // flag and removes the modifier at once.
                    Thread pt = new Thread(() -> {
                        try { Thread.sleep(3 * 60 * 1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                        for (ServerPlayer pp : server.getPlayerList().getPlayers()) {
                            net.minecraft.world.entity.ai.attributes.AttributeInstance a =
                                pp.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                            if (a != null) a.removeModifier(penId);
                        }
                    }, "PeldaLin-DodgeballPenalty");
                    pt.setDaemon(true);
                    pt.start();
                }
                // Title timings are fade-in, stay and fade-out in ticks: 5, 60, 20 is ¼ s, 3 s and
                // 1 s.
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c💀 ELIMINATO")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Troppo lento! −2♥ per 3 minuti")));
                addMessage("§c[Dodgeball] Eliminato dopo §f" + secsSurvived + "s§c. Penalità −2♥ per 3 minuti.");
            } else if (secsSurvived < 40) {
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0f);
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e💫 QUASI!")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Sopravvissuto §f" + secsSurvived + "s §7— vita e fame piene")));
                addMessage("§e[Dodgeball] Sopravvissuto §f" + secsSurvived + "s§e. Vita e fame ripristinate.");
            } else {
                // 40s o più
                skipCharges++;
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0f);
                // Durations in ticks: 6000 is 5 min of Slow Falling, 3600 is 3 min of Speed and
                // 2400 is 2 min of Resistance, all at amplifier 0 (level I), matching the
                // subtitle.
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 6000, 0, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600, 0, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 0, false, true));
                player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a👏 OTTIMO")));
                player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7" + secsSurvived + "s · §f+1 skip · §bSlow Fall 5m · §aSpeed 1 3m · §6Resist 2m")));
                addMessage("§a[Dodgeball] Sopravvissuto §f" + secsSurvived + "s§a! +1 skip · Slow Falling 5min · Speed I 3min · Resistance I 2min.");
            }
            
        } else {
            // 20 * 60 * 1000 = 1,200,000, the 20 minutes of KeepInventory announced below; the win
            // also grants two skip charges.
            addKeepInventory(20 * 60 * 1000L, server);
            skipCharges += 2;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⭐ VITTORIA!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§a60 secondi sopravvissuti! §f+2 skip · KeepInv 20min")));
            addMessage("§6[Dodgeball] ⭐ VITTORIA! §f60 secondi sopravvissuti! +2 skip · KeepInventory 20 minuti!");
        }
        logEvent("FINE dodgeball: survived=" + survived + " secs=" + secsSurvived);
    }

    /**
     * Lays the falling-objects floor from x,z −6..6 at Y=64, which is 169 blocks, then puts
     * bedrock at (0,63,0) below the centre. Flag 3 makes each change update neighbours and reach
     * clients. It also resets the indicator map so a new round starts with none.
     */
    private static void buildFallingObj(ServerLevel world) {
        fallingObjIndicators.clear();
        // Arena: piattaforma 13×13 a Y=64, centrata a (0,64,0)
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, 64, z);
                world.setBlock(pos, net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        // Bedrock sotto il centro
        world.setBlock(new net.minecraft.core.BlockPos(0, 63, 0), net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
    }
    /**
     * Queues the trigger only while no round is running, so triggers during a round are dropped.
     * Nothing starts here.
     */
    static void scheduleFallingObj(String trigger) {
        if (!fallingObjActive) pendingFallingObj.add(trigger);
    }

    /**
     * Starts falling objects for everyone online. It does nothing when there is no server or no
     * player, and logs and stops if the dimension cannot be obtained.
     */
    static void scheduleFallingObjInternal(String trigger, MinecraftServer server) {
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        ServerLevel foWorldInit = FallingObjDimension.getOrCreate(server);
        if (foWorldInit == null) { LOGGER.error("[PeldaLin] FallingObjDimension null."); return; }
        // Participant, timer, score and pending state are all reset before active becomes true, so
        // an end call can never see values left over from the previous round.
        fallingObjPlayers.clear();
        fallingObjStartTick     = server.getTickCount() + 40;
        fallingObjEndTick       = fallingObjStartTick + 900; // 45 secondi
        fallingObjScore         = 0;
        fallingObjNextSpawnTick = fallingObjStartTick + 20;
        fallingObjPending.clear();
        fallingObjActive        = true;

        // The platform is built after the first teleport and only once, so every later player
        // lands on a floor that is already built.
        boolean builtFO = false; // costruisce la piattaforma una sola volta
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            savePlayerToEvent(player, fallingObjPlayers);
            // Each player lands at the platform centre one block above the floor (Y=65), with zero
            // yaw and pitch and no relative flags.
            player.teleportTo(foWorldInit, 0.5, 65, 0.5, java.util.Set.of(), 0, 0);
            if (!builtFO) { buildFallingObj(foWorldInit); builtFO = true; }
            player.removeAllEffects();
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⬇ FALLING OBJECTS")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§eCamminaci sopra! §cEvita il rosso!")));
        }
        addMessage("§6[" + trigger + "] §fFalling Objects avviato! §745 secondi — raccogli i blocchi d'oro, evita il magma!");
        logEvent("START fallingobj: trigger=" + trigger);
    }


    /**
     * Ends falling objects for one player. The shared score is read first and picks the reward
     * tier for this player, and the platform is removed only if this was the last participant.
     */
    static void endFallingObj(MinecraftServer server, ServerPlayer player, ServerLevel foWorld) {
        if (!fallingObjActive && fallingObjPlayers.isEmpty()) return;
        int score = fallingObjScore;
        logEvent("FINE fallingobj [" + player.getName().getString() + "]: score=" + score);
        postEventLockout = tickTimeMs + 5000;
        player.removeAllEffects();
        restorePlayerFromEvent(player, fallingObjPlayers, server);

        // Clears exactly the 13×13 floor and centre block that buildFallingObj placed, then drops
        // the indicators and pending spawns.
        if (fallingObjPlayers.isEmpty()) {
            fallingObjActive = false;
            if (foWorld != null) {
                for (int x = -6; x <= 6; x++)
                    for (int z = -6; z <= 6; z++)
                        foWorld.setBlock(new net.minecraft.core.BlockPos(x, 64, z),
                            net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                foWorld.setBlock(new net.minecraft.core.BlockPos(0, 63, 0),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
            fallingObjIndicators.clear();
            fallingObjPending.clear();
        }

        // Inclusive tiers: 0–4 gets nothing and 5–9 a heal. 10–15 adds a skip, 16–22 adds five
        // diamonds, and 23 or more gives two skips and 10 minutes of KeepInventory. For example, a
        // score of 16 fails the ≤15 test and gets diamonds.
        if (score <= 4) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c😅 DISASTROSO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§7Solo §f" + score + " §7blocchi... ci riprovi?")));
            addMessage("§c[FallingObjects] Score: §f" + score + "§c. Nessun premio.");
        } else if (score <= 9) {
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e😐 MEDIOCRE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi — vita e fame piene")));
            addMessage("§e[FallingObjects] Score: §f" + score + "§e. Vita e fame ripristinate.");
        } else if (score <= 15) {
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a👍 BRAVO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+1 skip · §avita piena")));
            addMessage("§a[FallingObjects] Score: §f" + score + "§a. +1 skip + vita piena!");
        } else if (score <= 22) {
            skipCharges++;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            net.minecraft.world.item.ItemStack diamonds = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND, 5);
            // If the inventory cannot take the whole stack, the stack is dropped at the player
            // instead of being lost.
            if (!player.getInventory().add(diamonds)) player.drop(diamonds, false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 70, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§b💎 OTTIMO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+1 skip · §b5 diamanti")));
            addMessage("§b[FallingObjects] Score: §f" + score + "§b. +1 skip + 5 diamanti!");
        } else {
            skipCharges += 2;
            player.setHealth(player.getMaxHealth());
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20.0f);
            // 10 * 60 * 1000 = 600,000, the 10 minutes given in the title.
            addKeepInventory(10 * 60 * 1000L, server);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§6⭐ LEGGENDARIO!")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§f" + score + " §7blocchi · §f+2 skip · §6KeepInv 10min")));
            addMessage("§6[FallingObjects] ⭐ LEGGENDARIO! Score: §f" + score + "§6! +2 skip + KeepInventory 10 min!");
        }
        logEvent("FINE fallingobj: score=" + score);
    }

    /**
     * Builds the same 13×13 stone floor and bedrock centre as the falling-objects arena, in the
     * snipe level.
     */
    private static void buildSnipe(ServerLevel world) {
        // 13×13 floor at Y=64
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                world.setBlock(new net.minecraft.core.BlockPos(x, 64, z),
                    net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        world.setBlock(new net.minecraft.core.BlockPos(0, 63, 0),
            net.minecraft.world.level.block.Blocks.BEDROCK.defaultBlockState(), 3);
    }

    /**
     * Spawns one floating armor-stand target and records its expiry tick in snipeTargets.
     */
    private static void spawnSnipeTarget(ServerLevel world, int expireTick) {
        java.util.Random r = new java.util.Random();
        // Random position in air: radius 6–16, height Y=66–74
        double ang  = r.nextDouble() * 2 * Math.PI;
        double dist = 6 + r.nextDouble() * 10;
        double tx   = Math.cos(ang) * dist;
        double tz   = Math.sin(ang) * dist;
        double ty   = 66 + r.nextDouble() * 8;

        net.minecraft.world.entity.decoration.ArmorStand stand =
            net.minecraft.world.entity.EntityType.ARMOR_STAND.create(world);
        // If the entity cannot be created, the method returns before any tracking or sound.
        if (stand == null) return;
        stand.moveTo(tx, ty, tz, r.nextFloat() * 360f, 0);
        // No gravity keeps the target hovering where it spawned. The stand stays damageable so
        // arrows can hit it.
        stand.setNoGravity(true);
        stand.setInvulnerable(false);
        stand.setCustomName(Component.literal("§e🎯"));
        stand.setCustomNameVisible(true);
        // Glowing lasts 200 ticks (10 s) with no particles, so the target can be seen from a
        // distance.
        stand.addEffect(new MobEffectInstance(MobEffects.GLOWING, 10 * 20, 0, false, false));
        world.addFreshEntity(stand);
        snipeTargets.put(stand.getUUID(), expireTick);
        // A null player plays the sound to everyone nearby. The high pitch (1.6) gives an audible
        // cue where the target appeared.
        world.playSound(null, tx, ty, tz,
            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
            net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
    }

    /**
     * Like scheduleFallingObj, this only queues while snipe is inactive, and it never starts the
     * round itself.
     */
    static void scheduleSnipe(String trigger) {
        if (!snipeActive) pendingSnipe.add(trigger);
    }
    /**
     * Starts snipe for everyone online. It bails out with no players or no dimension, resets
     * targets, score and misses, then teleports, builds once and equips each player.
     */
    static void scheduleSnipeInternal(String trigger, MinecraftServer server) {
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) return;
        ServerLevel snWorldInit = SnipeDimension.getOrCreate(server);
        if (snWorldInit == null) { LOGGER.error("[PeldaLin] SnipeDimension null."); return; }
        snipePlayers.clear();
        snipeTargets.clear();
        snipeStartTick     = server.getTickCount() + 40;
        snipeEndTick       = snipeStartTick + 1200; // 60 seconds
        snipeScore         = 0;
        snipeMissed        = 0;
        // The first target is due at the start tick itself, with no extra delay.
        snipeNextSpawnTick = snipeStartTick;
        snipeActive        = true;

        boolean built = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            savePlayerToEvent(player, snipePlayers);
            player.teleportTo(snWorldInit, 0.5, 65, 0.5, Set.of(), 0, 0);
            if (!built) { buildSnipe(snWorldInit); built = true; }
            player.removeAllEffects();
            // Give enchanted bow (Power V, Infinity I) + 1 arrow
            net.minecraft.world.item.ItemStack bow = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW);
            makeSnipeBow(bow, server);
            if (!player.getInventory().add(bow)) player.drop(bow, false);
            // Exactly one arrow is given: Infinity lets a bow fire while at least one arrow is
            // held, without using it up.
            if (!player.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW, 1)))
                player.drop(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW, 1), false);
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§e🎯 SNIPE")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§fColpisci i bersagli! §660 secondi")));
        }
        addMessage("§e[" + trigger + "] §f🎯 SNIPE avviato! §760 secondi — colpisci più bersagli che puoi con l'arco!");
        logEvent("START snipe: trigger=" + trigger);
    }

    private static void makeSnipeBow(net.minecraft.world.item.ItemStack bow, MinecraftServer server) {
        try {
            net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> reg =
                server.registryAccess().registries()
                    .filter(e -> e.key().equals(net.minecraft.core.registries.Registries.ENCHANTMENT))
                    .map(e -> (net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment>)
                              (net.minecraft.core.Registry<?>) e.value())
                    .findFirst().orElse(null);
            if (reg == null) return;
            reg.getHolder(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENCHANTMENT,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("infinity")))
               .ifPresent(h -> bow.enchant(h, 1));
            reg.getHolder(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENCHANTMENT,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("power")))
               .ifPresent(h -> bow.enchant(h, 5));
        } catch (Exception ignored) {}
    }

}
