/*
 * Handles the mod's chat commands and its block break and place events, all sharing one set of
 * static fields. Most of those fields are volatile or concurrent collections, so other threads and
 * tick code can read and write them. Commands either change that shared state directly (surrender
 * queue, skip charges, backups) or hand off to scheduler and trigger methods that receive the
 * caller's name. The break handler runs three checks in order: purgatorio block protection, then a
 * blanket ban on breaking blocks in minigame dimensions, then forwarding to onBlockBreak. The
 * place handler stops a hot potato holder from getting rid of the potato by placing it.
 */
package com.peldalin;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * All state is static, so every handler and every caller sees the same values no matter which
 * instance receives the events.
 */
@Mod("peldalin")
public class PeldaLin {

   // ── Parkour FF ────────────────────────────────────────────────────────────
    private static final ConcurrentLinkedQueue<String> pendingParkourFF = new ConcurrentLinkedQueue<>();
    /**
     * Gates the ff command. While it is false, no surrender request is ever queued.
     */
    private static volatile boolean parkourActive = false;

    // ── Skip charges (guadagnate vincendo minigiochi) ─────────────────────────
    public static volatile int skipCharges = 0;
    /**
     * The command currently open to cancellation. Null means there is nothing to skip, and the
     * skip command then keeps its charges.
     */
    public static volatile String skipPendingCmd  = null;
    /**
     * Always cleared together with skipPendingCmd when a skip is spent.
     */
    public static volatile String skipPendingUser = null;

    // ── Auto-event ────────────────────────────────────────────────────────────
    public static volatile int autoEventNextTick = 0;
    /**
     * Null until an event has been picked for the upcoming slot. nextevent shows it only when it
     * is set.
     */
    private static volatile String autoEventChosen = null;
    /**
     * Serves both as the list of valid names for the manual event command and as its tab
     * suggestions. A name missing here can't be started by hand.
     */
    public static final String[] AUTO_EVENT_POOL = {"parkour","sumo","dropper","spleef","elytra",
        "minefield","squidgame","simon_says","color_run","memory","impostor","labyrinth","dodgeball","fallingobj","snipe"};

    /**
     * Millisecond clock value that the hot potato expiry times are compared against.
     */
    public static volatile long tickTimeMs = 0;
    /**
     * The three keep-inventory flags are reset together in the purgatorio cheat path, along with
     * the game rule.
     */
    private static volatile boolean keepInventoryActive      = false;
    private static volatile long keepInventoryExpiry         = 0;
    private static volatile boolean keepInventoryPersistent  = false;

    // ── Hot Potato ────────────────────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, Long> hotPotatoExpiry;

    // ── Purgatorio ────────────────────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, PurgatorioState> purgatorioPlayers;
    /**
     * A player's UUID is added here just before the forced purgatorio kill, so the kill is already
     * recorded when the death happens.
     */
    private static final java.util.Set<UUID> purgatorioPendingKills;

    // ── Backup inventario ─────────────────────────────────────────────────────
    private static volatile ItemStack[] autoBackupInv;
    /**
     * Wall-clock milliseconds of the last backup, used only for the displayed timestamp.
     */
    private static volatile long autoBackupTime;
    /**
     * Server tick count at which the next automatic backup is due. The backup command turns the
     * remaining ticks into seconds.
     */
    private static int autoBackupNextTick;
    /**
     * Its size is reported after tmreload, so the reply shows the entry count after the reload.
     */
    private static final Map<String, Integer> customDurability;

    /**
     * Per-player purgatorio state, keyed by UUID in purgatorioPlayers. pos1 to pos3 are the
     * protected block positions that the break handler matches against. The saved inventory, armor
     * and offhand lists hold the player's gear, and choiceMap starts as the identity order 1, 2,
     * 3.
     */
    private static final class PurgatorioState {
        int phase = 1;
        BlockPos pos1, pos2, pos3;
        net.minecraft.server.level.ServerLevel world;
        Set<BlockPos> placed = ConcurrentHashMap.newKeySet();
        List<ItemStack> savedInv = new java.util.ArrayList<>();
        List<ItemStack> savedArmor = new java.util.ArrayList<>();
        ItemStack savedOffhand = ItemStack.EMPTY;
        long expiry;
        long chestOpenMs = 0;
        int[] choiceMap = {1, 2, 3};
        int selectedChoice = 0;
    }

    // ── Slash commands ────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Every command below is registered on this dispatcher in a single pass.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // ff — arrendersi nel parkour
        dispatcher.register(Commands.literal("ff")
            .executes(ctx -> {
                // Refuse and return 0 when no parkour is running, so nothing is queued.
                if (!parkourActive) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§c[Parkour] Nessun parkour attivo."), false);
                    return 0;
                }
                // Every caller queues the same fixed token, so the consumer learns only that a
                // surrender was asked for, not who asked.
                pendingParkourFF.add("player");
                ctx.getSource().sendSuccess(() -> Component.literal("§e[Parkour] Resa in corso..."), false);
                return 1;
            }));

        // /skip — usa 1 skip charge per annullare l'ultimo comando Twitch in attesa
        dispatcher.register(Commands.literal("skip")
            .executes(ctx -> {
                // Charges are checked before the pending command, so a player with zero charges
                // gets the earn-more hint even when a command is waiting.
                if (skipCharges <= 0) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§c[Skip] Nessuna skip charge disponibile. Guadagnane con §e!parkour§c, §e!dropper §co §e!spleef§c!"), false);
                    return 0;
                }
                // With charges but nothing pending, the charge count is shown and nothing is
                // spent.
                if (skipPendingCmd == null) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§e[Skip] Hai §f" + skipCharges + " §echarges — aspetta il prossimo comando Twitch!"), false);
                    return 0;
                }
                // Decremented before the broadcast so the message shows the remaining count. For
                // example, 2 charges with a pending command become 1, and the message says 1.
                skipCharges--;
                // Copied before clearing so the broadcast can still name the cancelled command.
                String skipped = skipPendingCmd;
                skipPendingCmd = null;
                skipPendingUser = null;
                addMessage("§e[Skip] §fPlayer §eha usato uno skip charge in-game! §cComando §f" + skipped + " §cannullato! Rimasti: §f" + skipCharges + " §echarges.");
                return 1;
            }));

        // tmreload has no permission requirement, so any command source can run it. It reloads
        // durability first and cooldowns second, then replies with the counts after the reload.
        dispatcher.register(Commands.literal("tmreload")
            .executes(ctx -> {
                loadDurabilityConfig();
                TwitchIRCClient.loadCooldownConfig();
                ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §aConfig ricaricate! §7(durabilità: " + customDurability.size() + " voci, cooldown: " + TwitchIRCClient.getCooldownCount() + " voci)"), false);
                return 1;
            }));

        // comandi op manuali
        dispatcher.register(Commands.literal("peldalin")
            .then(Commands.literal("command")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("apocalypse")
                    .executes(ctx -> {
                        // The source's text name is passed to the scheduler as the requester. The
                        // sibling subcommands below follow the same pattern.
                        String who = ctx.getSource().getTextName();
                        scheduleApocalypse(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l!apocalypse §aavviato! 🌪️"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("chaos")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        // Chaos is triggered directly, not scheduled, and the name gets an "[op]"
                        // prefix.
                        triggerChaosMode("[op] " + who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l⚡ CHAOS MODE §aattivata! 5 minuti."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("chest_hunt")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleChestHunt(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §6§l🎁 Chest Hunt §aavviata!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("dizzy")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleDizzy(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l😵 Dizzy §aavviato! 10s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("maze")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMaze(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §d§l🧩 Maze §aavviato! 60s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("magnet")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMagnet(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §c§l🧲 Magnet §aavviato!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("boss_event")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleBossEvent(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §4§l☠ Boss Event §aavviato!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("black_hole")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleBlackHole(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §5§l🕳️ Black Hole §aavviato! 30s."), false);
                        return 1;
                    })
                )
                .then(Commands.literal("roulette_of_fate")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleRouletteFate(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §d§l🎰 Roulette of Fate §aavviata!"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("meteor")
                    .executes(ctx -> {
                        String who = ctx.getSource().getTextName();
                        scheduleMeteor(who);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §6§l☄️ Meteor §aavviato! Impatto in 5s."), false);
                        return 1;
                    })
                )
            )
            // ── Event command manuale (op-only) ──────────────────────────────
            .then(Commands.literal("event")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("name", com.mojang.brigadier.arguments.StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Suggestions come straight from AUTO_EVENT_POOL, so the tab list and the
                        // validation below always agree.
                        for (String e : AUTO_EVENT_POOL) builder.suggest(e);
                        return builder.buildFuture();
                    })
                    .executes(ctx -> {
                        // word() accepts one token with no spaces, so every pool entry,
                        // underscores included, can be typed as is.
                        String evName = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "name");
                        MinecraftServer srv = ctx.getSource().getServer();
                        // Membership uses exact, case-sensitive equality. For example, "Sumo" is
                        // rejected while "sumo" is accepted.
                        if (!Arrays.asList(AUTO_EVENT_POOL).contains(evName)) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[AutoEvent] Evento non valido: §f" + evName + "\n§7Validi: §f" + String.join("§7, §f", AUTO_EVENT_POOL)), false);
                            return 0;
                        }
                        // Only one event may run at a time. A manual start is refused while
                        // isAnyEventActive reports one.
                        if (isAnyEventActive(srv)) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[AutoEvent] Un evento è già in corso!"), false);
                            return 0;
                        }
                        // The event is fired before the reply, so the confirmation only goes out
                        // after fireAutoEvent has returned.
                        fireAutoEvent(evName, srv);
                        ctx.getSource().sendSuccess(() -> Component.literal("§d[PeldaLin] §aEvento §e" + autoEventDisplayName(evName) + " §aavviato manualmente."), false);
                        return 1;
                    })
                )
            )
            // ── Backup comandi (op-only) ──────────────────────────────────
            .then(Commands.literal("backup")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // A null array means no backup has been captured yet, neither automatic nor
                    // manual.
                    if (autoBackupInv == null) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§7[Backup] Nessun backup disponibile."), false);
                    } else {
                        // Formatted in the server JVM's default time zone.
                        String ts = new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime));
                        // Remaining ticks divided by 20 ticks per second, truncated. For example,
                        // next 12400 and now 12000 give 400 ticks, which is 20s. Zero or less is
                        // shown as "soon".
                        long secLeft = (autoBackupNextTick - ctx.getSource().getServer().getTickCount()) / 20L;
                        // Counts only slots that hold a real item, skipping null and empty stacks.
                        int count = (int)Arrays.stream(autoBackupInv).filter(s -> s != null && !s.isEmpty()).count();
                        ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fUltimo backup: §e" + ts + " §7(" + count + " item) — prossimo tra §e" + (secLeft > 0 ? secLeft + "s" : "poco") + "§f. Usa §e/peldalin backup restore §fper ripristinare."), false);
                    }
                    return 1;
                })
                .then(Commands.literal("restore")
                    .requires(src -> src.hasPermission(2))
                    .executes(ctx -> {
                        // getPlayer gives null when the source is not a player, such as the
                        // console.
                        ServerPlayer target = ctx.getSource().getPlayer();
                        // The backup check comes first, so a console caller with no backup gets
                        // the no-backup reply, not the in-game one.
                        if (autoBackupInv == null) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Nessun backup disponibile — attendi il primo backup automatico."), false);
                            return 0;
                        }
                        if (target != null) {
                            // autoBackupInv is one shared array, not stored per player, so whoever
                            // runs restore receives that same captured inventory.
                            restoreInventory(target, autoBackupInv);
                            String ts = new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime));
                            ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fInventario ripristinato al backup delle §e" + ts + "§f!"), true);
                        } else {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Esegui in-game!"), false);
                        }
                        // Returns 1 even when run from the console without a player.
                        return 1;
                    })
                )
                .then(Commands.literal("save")
                    .requires(src -> src.hasPermission(2))
                    .executes(ctx -> {
                        ServerPlayer target = ctx.getSource().getPlayer();
                        if (target == null) {
                            ctx.getSource().sendSuccess(() -> Component.literal("§c[Backup] Esegui in-game!"), false);
                            return 0;
                        }
                        // Capture, timestamp and reschedule happen together, so a manual save also
                        // pushes the next automatic backup a full interval away.
                        autoBackupInv  = captureInventory(target);
                        autoBackupTime = System.currentTimeMillis();
                        autoBackupNextTick = ctx.getSource().getServer().getTickCount() + autoBackupIntervalTicks();
                        saveBackupToFile(target, autoBackupInv);
                        String ts = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(autoBackupTime));
                        ctx.getSource().sendSuccess(() -> Component.literal("§a[Backup] §fBackup manuale salvato alle §e" + ts + "§f!"), true);
                        return 1;
                    })
                )
            )
            // ── nextevent (op-only) ───────────────────────────────────────
            .then(Commands.literal("nextevent")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    // Uses the same server tick counter that autoEventNextTick is measured on.
                    int nowTick = ctx.getSource().getServer().getTickCount();
                    // Zero is the not-started value, so no countdown can be computed yet.
                    if (autoEventNextTick == 0) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§7[AutoEvent] Il timer non è ancora iniziato (nessun tick server ricevuto)."), false);
                        return 0;
                    }
                    int ticksLeft = autoEventNextTick - nowTick;
                    if (ticksLeft <= 0) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§6[AutoEvent] L'evento sta per scattare..."), false);
                    } else {
                        // For example, 7300 ticks left become 365 seconds, shown as 6m 5s.
                        long totalSec = ticksLeft / 20L;
                        long min = totalSec / 60L;
                        long sec = totalSec % 60L;
                        // Adds the chosen event's display name only once a choice exists.
                        String chosen = autoEventChosen != null ? " §8— §fevento: §r" + autoEventDisplayName(autoEventChosen) : " §8(evento non ancora scelto)";
                        String msg = "§6[AutoEvent] §fProssimo evento tra §e" + min + "m " + sec + "s" + chosen;
                        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                    }
                    return 1;
                })
            )
        );
    }

    // ── Block events ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onBlockBreakBefore(BlockEvent.BreakEvent event) {
        // Cast to ServerLevel so dimension() and getBlockEntity can be used for the checks below.
        net.minecraft.server.level.ServerLevel world = (net.minecraft.server.level.ServerLevel) event.getLevel();
        ResourceKey<Level> key = world.dimension();

        // Purgatorio — protezione blocchi speciali
        if (!purgatorioPlayers.isEmpty() && event.getPlayer() instanceof ServerPlayer breaker) {
            BlockPos bp = event.getPos();
            UUID _breakerUUID = breaker.getUUID();
            UUID _ownerUUID = null;
            PurgatorioState _ownerSt = null;
            // Linear search over every purgatorio state to find whose special position was hit.
            // The first match wins.
            for (var _pBk : purgatorioPlayers.entrySet()) {
                var _pst = _pBk.getValue();
                if (bp.equals(_pst.pos1) || bp.equals(_pst.pos2) || bp.equals(_pst.pos3)) {
                    _ownerUUID = _pBk.getKey();
                    _ownerSt = _pst;
                    break;
                }
            }
            if (_ownerUUID != null) {
                // Breaking any special block is always cancelled. Non-owners simply can't break
                // it, and only the owner is punished.
                event.setCanceled(true);
                if (_ownerUUID.equals(_breakerUUID)) {
                    final PurgatorioState _fst = _ownerSt;
                    final UUID _fuid = _ownerUUID;
                    // Backup dell'inventario prima della pulizia
                    backupPurgatorioInventory(_fuid, _fst);
                    cleanupPurgatorio(_fuid);
                    // Main inventory, the four armor slots and the offhand are all emptied, so the
                    // player ends up with no items.
                    breaker.getInventory().clearContent();
                    for (net.minecraft.world.entity.EquipmentSlot sl : new net.minecraft.world.entity.EquipmentSlot[]{
                            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
                        breaker.setItemSlot(sl, ItemStack.EMPTY);
                    breaker.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    // Disattiva keepInventory e uccide il giocatore
                    MinecraftServer srv = breaker.serverLevel().getServer();
                    // Both the mod's own keep-inventory flags and the overworld game rule are
                    // switched off, so neither path preserves items on this death.
                    keepInventoryActive     = false;
                    keepInventoryExpiry     = 0;
                    keepInventoryPersistent = false;
                    ((net.minecraft.world.level.GameRules.BooleanValue)
                        srv.overworld().getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)
                            ).set(false, srv);
                    // Recorded before the damage call so the UUID is already in the set when the
                    // death is processed.
                    purgatorioPendingKills.add(_breakerUUID);
                    // Maximum-valued genericKill damage is used to make this a killing blow.
                    breaker.hurt(breaker.serverLevel().damageSources().genericKill(), Float.MAX_VALUE);
                    // Every online player is told about the attempt.
                    srv.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal(
                            "§4💀 [Purgatorio] §f" + breaker.getName().getString() + " §eha cercato di §c§lIMBROGLIARE§r§e... §c§lMORTO§r§e! ☠")));
                }
                // Returning here skips the dimension check and onBlockBreak for any hit on a
                // special block.
                return;
            }
        }

        // Non rompere blocchi negli eventi
        if (key == VoidDimension.WORLD_KEY       || key == SumoDimension.WORLD_KEY
         || key == DropperDimension.WORLD_KEY    || key == SpleefDimension.WORLD_KEY
         || key == ElytraDimension.WORLD_KEY     || key == ColorRunDimension.WORLD_KEY
         || key == MemoryDimension.WORLD_KEY     || key == MinefieldDimension.WORLD_KEY
         || key == SquidGameDimension.WORLD_KEY  || key == SimonDimension.WORLD_KEY
         || key == LabyrinthDimension.WORLD_KEY  || key == DodgeballDimension.WORLD_KEY
         || key == FallingObjDimension.WORLD_KEY || key == SnipeDimension.WORLD_KEY) {
            // Any break in a minigame dimension is cancelled outright, and onBlockBreak is never
            // reached.
            event.setCanceled(true);
            return;
        }
        // The block entity is read here, in the break handler, while the block is still in place,
        // and passed on with the state.
        if (event.getPlayer() instanceof ServerPlayer sp)
            onBlockBreak(world, sp, event.getPos(), event.getState(), world.getBlockEntity(event.getPos()));
    }

    /**
     * Cheap map and expiry checks run first so ordinary placements exit early, before any item
     * inspection.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Hot Potato — impedisce di piazzare la patata (magma block)
        if (hotPotatoExpiry.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long hpPlace = hotPotatoExpiry.get(player.getUUID());
        // The potato counts as held only while its expiry is later than tickTimeMs. For example,
        // expiry 5000 against 4000 is active, and 5000 against 5000 is not.
        if (hpPlace == null || hpPlace <= tickTimeMs) return;
        if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel)) return;
        // Only a magma block placement can be the potato.
        if (event.getState().getBlock() != Blocks.MAGMA_BLOCK) return;

        ItemStack main = player.getMainHandItem();
        ItemStack off  = player.getOffhandItem();
        boolean isHotPotato = false;
        // Both hands are checked, since the placed block can come from either. A magma block
        // counts only when its custom name contains "HOT POTATO".
        for (ItemStack s : new ItemStack[]{main, off}) {
            if (!s.isEmpty() && s.getItem() == Items.MAGMA_BLOCK) {
                Component cn = s.get(DataComponents.CUSTOM_NAME);
                if (cn != null && cn.getString().contains("HOT POTATO")) { isHotPotato = true; break; }
            }
        }
        if (!isHotPotato) return;

        // Cancel the placement, deal 3 damage (1.5 hearts) and hand over an extra potato with the
        // same name, so the caught check keeps matching it.
        event.setCanceled(true);
        player.hurt(player.serverLevel().damageSources().generic(), 3.0f);
        ItemStack extra = new ItemStack(Items.MAGMA_BLOCK);
        extra.set(DataComponents.CUSTOM_NAME, Component.literal("🥔 HOT POTATO").withStyle(s -> s.withColor(0xFF5500).withItalic(false)));
        // If the inventory is full, add() fails and the extra potato is dropped at the player
        // instead.
        if (!player.getInventory().add(extra)) player.drop(extra, false);
        // Resends the whole container so the client shows the real inventory after the cancelled
        // placement and the added item.
        player.containerMenu.sendAllDataToRemote();
        player.sendSystemMessage(Component.literal("§c🥔 Niente trucchi! §e-1.5♥ + patata extra! Corri! 🔥"));
    }
}
