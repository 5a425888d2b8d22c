/*
 * Keeps server-wide state for timed events and handles how a labyrinth run ends and how the
 * dodgeball arena is built. That state is a skip-charge counter, a post-event lockout time, the
 * labyrinth's active flag, deadline tick and difficulty, the sets of placed blocks, and a map of
 * tracked labyrinth players. endLabyrinth runs once per player when that player exits or runs out
 * of time. It restores the player, removes the maze once no tracked player is left, then picks a
 * reward or penalty from the difficulty and the ticks left before the deadline. buildDodgeball
 * lays a floor and records every placed position, and spawnDodgeballArrow fires arrows at a player
 * from a ring around the arena.
 */
package com.peldalin;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

/**
 * Registers the class with NeoForge under the mod id "peldalin"; all members below are static, so
 * the state is shared by the whole server and not tied to an instance.
 */
@Mod("peldalin")
public class PeldaLin {

    // ── SKIP ──────────────────────────────────────────────────────────────────
    public static volatile int  skipCharges     = 0;
    /**
     * Absolute time in milliseconds on the same clock as tickTimeMs; endLabyrinth sets it 5
     * seconds past the current tickTimeMs whenever a player leaves the maze.
     */
    public static volatile long postEventLockout = 0L;

    // ── LABYRINTH EVENT ──────────────────────────────────────────────────────
    private static volatile boolean   labyrinthActive   = false;
    /**
     * Deadline as a server tick count; endLabyrinth subtracts server.getTickCount() from it, and
     * at 20 ticks per second 1200 ticks is one minute of time left.
     */
    private static volatile int       labyrinthEndTick  = 0;   // tick a cui scade
    /**
     * Used directly as an index into MAZE_DIFF_NAMES, so any value outside 0..2 throws in
     * endLabyrinth, and that happens after the player has already been restored.
     */
    private static volatile int       labyrinthDifficulty = 0; // 0=Facile, 1=Medio, 2=Difficile
    /**
     * Display names with § colour codes, indexed by labyrinthDifficulty for titles, chat
     * broadcasts and log lines.
     */
    private static final    String[]  MAZE_DIFF_NAMES   = { "§a🟢 FACILE", "§e🟡 MEDIO", "§c🔴 DIFFICILE" };

    // ── MAZE TERRAIN CLEANUP ─────────────────────────────────────────────────
    private static final java.util.Set<net.minecraft.core.BlockPos> labyrinthAllBlocks =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Reset to null together with labyrinthAllBlocks when the last tracked player leaves.
     */
    private static int[][] labyrinthGrid = null;

    // ── DODGEBALL ─────────────────────────────────────────────────────────────
    private static final java.util.Set<net.minecraft.core.BlockPos> dodgeballAllBlocks =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ── LABYRINTH PLAYER TRACKING ─────────────────────────────────────────────
    private static final ConcurrentHashMap<UUID, EventPlayerState> labyrinthPlayers = new ConcurrentHashMap<>();

    /**
     * Millisecond timestamp read here only as the base for postEventLockout.
     */
    public static volatile long tickTimeMs;

    /**
     * Finishes the run for one player. won selects a reward and !won selects a timeout outcome,
     * and the size of the reward depends on how many ticks were left before labyrinthEndTick.
     */
    private static void endLabyrinth(MinecraftServer server, ServerPlayer player, boolean won) {
        // The lockout is set before anything else, so it applies even if a later step throws.
        postEventLockout = tickTimeMs + 5_000L;

        // Effects are cleared before the restore, so potion effects from inside the maze are not
        // carried out with the player.
        player.removeAllEffects();
        restorePlayerFromEvent(player, labyrinthPlayers, server);

        // The maze is torn down only when the map is empty at this point, so the blocks stay in
        // place while any other tracked player is still inside.
        if (labyrinthPlayers.isEmpty()) {
            labyrinthActive = false;
            // Direct block cleanup
            net.minecraft.server.level.ServerLevel labWorldClean = server.getLevel(LabyrinthDimension.WORLD_KEY);
            // If the labyrinth dimension is not loaded, no blocks are reset, but the set is still
            // cleared below, so those positions are no longer tracked.
            if (labWorldClean != null) {
                // Flag 3 both notifies neighbouring blocks and sends the change to clients, so
                // players see the walls disappear.
                for (net.minecraft.core.BlockPos pos : labyrinthAllBlocks)
                    labWorldClean.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            labyrinthAllBlocks.clear();
            labyrinthGrid = null;
            // The saved-inventory file is removed only together with the rest of the maze
            // teardown, once no tracked player is left.
            deleteLabyrinthInvFile();
        }

        // Measured after the teardown. For example, with endTick 10000 at tick 7000 the result is
        // 3000 ticks (2.5 minutes); on Medio that fails the >3600 test, passes >1200 and earns +1
        // skip.
        int ticksRemaining = labyrinthEndTick - server.getTickCount();
        String pname = player.getName().getString();
        String diffName = MAZE_DIFF_NAMES[labyrinthDifficulty];

        // ── FACILE ───────────────────────────────────────────────────────────
        if (won && labyrinthDifficulty == 0) {
            // 2400 ticks is two minutes. Exactly 2400 counts as "per un pelo", because the test is
            // strict.
            if (ticksRemaining > 2400) {
                // >2 min → +1 Skip + vita + fame piene
                skipCharges++;
                // Health, food and saturation are each set to full; this step is repeated in every
                // winning branch.
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                // The timing packet (fade in 5, stay 70, fade out 20 ticks) is sent before the
                // title and subtitle text it governs.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l✅ USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fVita + fame piene · +1 skip")));
                // Broadcast to every online player, not only to the player who finished.
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§a[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! +1 skip + vita piena.")));
                // The log records the raw tick count, so the chosen bracket can be checked against
                // the thresholds.
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            } else {
                // Per un pelo → vita + fame piene
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo. Vita e fame piene.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " vita+fame");
            }
        // ── MEDIO ────────────────────────────────────────────────────────────
        } else if (won && labyrinthDifficulty == 1) {
            // Medio has three brackets: above 3600 ticks (three minutes), above 1200, and anything
            // at or below 1200.
            if (ticksRemaining > 3600) {
                // >3 min → Diamond armor + 2 skip
                giveArmorOrAlternative(player, 2, server);
                // Adds two charges to the server-wide counter, not to a per-player value.
                skipCharges += 2;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§b§l🏆 OTTIMO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fArmatura diamond · +2 skip · vita piena")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§b[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Armatura diamond + 2 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " diamond+skip2");
            } else if (ticksRemaining > 1200) {
                // 1-3 min → +1 Skip + vita piena
                skipCharges++;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l👍 BENE!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§f+1 skip · vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§e[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! +1 skip + vita piena.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            } else {
                // Per un pelo < 1 min → vita + fame piene
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo. Vita e fame piene.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " vita+fame");
            }
        // ── DIFFICILE ────────────────────────────────────────────────────────
        } else if (won) {
            // 4800 ticks is four minutes. The brackets below fall through at 2400 and 1200.
            if (ticksRemaining > 4800) {
                // >4 min → Netherite enchantato + spada + piccone + KeepInv 1h + 5 skip + 16 ingot + vita piena
                player.setItemSlot(EquipmentSlot.HEAD,   makeEnchantedItem("{id:\"minecraft:netherite_helmet\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                player.setItemSlot(EquipmentSlot.CHEST,  makeEnchantedItem("{id:\"minecraft:netherite_chestplate\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                player.setItemSlot(EquipmentSlot.LEGS,   makeEnchantedItem("{id:\"minecraft:netherite_leggings\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                player.setItemSlot(EquipmentSlot.FEET,   makeEnchantedItem("{id:\"minecraft:netherite_boots\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                // Weapons and tools go into the general inventory, not an equipment slot.
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:netherite_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":5,\"minecraft:looting\":3,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:netherite_pickaxe\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:efficiency\":5,\"minecraft:fortune\":3,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                ItemStack ingots = new ItemStack(Items.NETHERITE_INGOT, 16);
                player.getInventory().add(ingots);
                // 3_600_000 ms is one hour; the other brackets pass 1_800_000 (30 minutes) and
                // 900_000 (15 minutes).
                addKeepInventory(3_600_000L, server);
                skipCharges += 5;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                // The stay time is 80 ticks instead of 70, so the longer jackpot subtitle stays on
                // screen longer.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 80, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§6§l★ JACKPOT ASSOLUTO! ★")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fNetherite · Spada · Piccone · KeepInv §e1h §f· §d+5 skip §f· §716 ingot")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§6§l[🗺 Labyrinth] §f" + pname + " §eha DOMINATO il " + diffName + "§e! JACKPOT: netherite completo + KeepInv 1h + 5 skip + 16 ingot!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " JACKPOT netherite+spada+piccone+KeepInv1h+skip5+16ingot");
            } else if (ticksRemaining > 2400) {
                // 2-4 min → Netherite armor + diamond sword + KeepInv 30min + 3 skip + vita piena
                giveArmorOrAlternative(player, 3, server);
                player.getInventory().add(makeEnchantedItem("{id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:enchantments\":{levels:{\"minecraft:sharpness\":4,\"minecraft:looting\":2,\"minecraft:unbreaking\":3,\"minecraft:mending\":1}}}}", server));
                addKeepInventory(1_800_000L, server);
                skipCharges += 3;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§b§l🏆 ECCELLENTE!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fNetherite · Spada diamond · KeepInv §e30min §f· §d+3 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§b[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Netherite + spada + KeepInv 30min + 3 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " netherite+spada+KeepInv30+skip3");
            } else if (ticksRemaining > 1200) {
                // 1-2 min → Diamond armor + KeepInv 15min + 2 skip + vita piena
                giveArmorOrAlternative(player, 2, server);
                // Keep-inventory time is granted through a server-wide helper, not stored on the
                // player.
                addKeepInventory(900_000L, server);
                skipCharges += 2;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l✅ BRAVISSIMO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§fArmatura diamond · KeepInv §e15min §f· §d+2 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§e[🗺 Labyrinth] §f" + pname + " §eha risolto il " + diffName + "§e! Diamond + KeepInv 15min + 2 skip!")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " diamond+KeepInv15+skip2");
            } else {
                // Per un pelo < 1 min → +1 skip + vita piena
                skipCharges += 1;
                player.heal(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20f);
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§a§l😅 USCITO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Per un pelo! Vita + fame piene · §d+1 skip")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7ha risolto il " + diffName + "§7 per un pelo! +1 skip + vita piena.")));
                logEvent("FINE labyrinth: WIN " + diffName + " ticksRemaining=" + ticksRemaining + " +1skip+vita");
            }
        // ── LOSS PER TIMEOUT ─────────────────────────────────────────────────
        } else {
            // One fixed id is used to add, detect and later remove the penalty, so only one such
            // modifier can exist on a player.
            net.minecraft.resources.ResourceLocation penId = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("peldalin", "labyrinth_penalty");
            if (labyrinthDifficulty == 0) {
                // Facile → nessuna penalità
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§e§l⌛ TEMPO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Era facile... riprova!")));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§7[🗺 Labyrinth] §f" + pname + " §7non ha trovato l'uscita nel " + diffName + "§7. Nessuna penalità.")));
                logEvent("FINE labyrinth: TIMEOUT " + diffName + " (no penalità)");
            } else {
                // The max-health attribute counts half-hearts, so -6.0 is three hearts (Medio) and
                // -10.0 is five hearts (Difficile).
                double penHp = labyrinthDifficulty == 1 ? -6.0 : -10.0;
                String penMsg = labyrinthDifficulty == 1 ? "−3♥ per 5 minuti" : "−5♥ per 5 minuti";
                net.minecraft.world.entity.ai.attributes.AttributeModifier penalty =
                        new net.minecraft.world.entity.ai.attributes.AttributeModifier(penId, penHp,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
                net.minecraft.world.entity.ai.attributes.AttributeInstance attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                // If a penalty with this id is already present, nothing is added and no new timer
                // starts, so repeated timeouts do not stack or extend it.
                if (attr != null && !attr.hasModifier(penId)) {
                    // A permanent modifier is saved with the player, so it persists until the
                    // timer below removes it.
                    attr.addOrReplacePermanentModifier(penalty);
                    // Remove the max-health penalty after 5 minutes
                    Thread penThread = new Thread(() -> {
                        // If the thread is interrupted, the sleep ends early and the penalty is
                        // removed at once.
                        try { Thread.sleep(300_000L); } catch (InterruptedException ignored) {}
                        net.minecraft.world.entity.ai.attributes.AttributeInstance a = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                        if (a != null) a.removeModifier(penId);
                    });
                    // As a daemon thread it does not keep the JVM alive; if the server stops
                    // first, the removal never runs and the saved modifier stays.
                    penThread.setDaemon(true);
                    penThread.start();
                }
                // The penalty titles are shown even when the modifier was not re-added because one
                // was already active.
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 70, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(Component.literal("§c§l⌛ TEMPO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(Component.literal("§7Non ce l'hai fatta... §c" + penMsg)));
                server.getPlayerList().getPlayers().forEach(p ->
                        p.sendSystemMessage(Component.literal("§c[🗺 Labyrinth] §f" + pname + " §cnon ha trovato l'uscita nel " + diffName + "§c! " + penMsg + ".")));
                logEvent("FINE labyrinth: TIMEOUT " + diffName + " penalità=" + penMsg);
            }
        }
    }

    // ── DODGEBALL BUILD ───────────────────────────────────────────────────────
    private static void buildDodgeball(net.minecraft.server.level.ServerLevel world) {
        // Cleared first, so the set holds only the positions from this build.
        dodgeballAllBlocks.clear();
        // Fixed floor height; the arrow spawn height of 65 or a little more sits just above it.
        int Y = 64;
        // Covers x and z from -8 to 8 inclusive, so the floor is 17 by 17 = 289 smooth stone
        // blocks around the world origin.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, Y, z);
                world.setBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                dodgeballAllBlocks.add(pos);
            }
        // The bedrock under the centre is not added to dodgeballAllBlocks, so anything that clears
        // from that set leaves it in place.
        world.setBlock(new net.minecraft.core.BlockPos(0, Y - 1, 0), Blocks.BEDROCK.defaultBlockState(), 3);
    }

    /**
     * Picks a random point on a circle of radius 14 around x=0, z=0 and launches an arrow toward a
     * jittered point near the player's chest.
     */
    private static void spawnDodgeballArrow(net.minecraft.server.level.ServerLevel world, ServerPlayer player) {
        // A new Random is created on each call; each arrow's path is independent of the ones
        // before.
        java.util.Random rand = new java.util.Random();
        double angle = rand.nextDouble() * Math.PI * 2;
        // With an angle of 0, fromX is 0 and fromZ is 14, so the arrow starts due +z of the
        // centre, outside the 17-wide floor.
        double fromX = Math.sin(angle) * 14;
        double fromZ = Math.cos(angle) * 14;
        double fromY = 65 + rand.nextDouble() * 0.5;
        // The target moves up to ±1.25 blocks on x and z and up to ±0.25 on y around the player's
        // feet plus 1.0, so not every arrow lands.
        double toX = player.getX() + (rand.nextDouble() - 0.5) * 2.5;
        double toY = player.getY() + 1.0 + (rand.nextDouble() - 0.5) * 0.5;
        double toZ = player.getZ() + (rand.nextDouble() - 0.5) * 2.5;
        // Example: start (0, 65, 14) and player at (0, 64, 0) with no jitter give d = (0, 0, -14)
        // and len 14, so the velocity is (0, 0, -1.8).
        double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
        double len = Math.sqrt(dx*dx + dy*dy + dz*dz);
        // Guards the division below when the start and target points coincide; in that case no
        // arrow is spawned.
        if (len < 0.001) return;
        // The speed is in blocks per tick and is applied to the unit direction vector.
        float speed = 1.8f;
        net.minecraft.world.entity.projectile.Arrow arrow =
                net.minecraft.world.entity.EntityType.ARROW.create(world);
        if (arrow == null) return;
        // Yaw and pitch are left at 0; only the velocity set next decides which way it flies.
        arrow.moveTo(fromX, fromY, fromZ, 0, 0);
        arrow.setDeltaMovement((dx/len)*speed, (dy/len)*speed, (dz/len)*speed);
        // Base damage is 2.0; the damage dealt on a hit also depends on the arrow's speed.
        arrow.setBaseDamage(2.0);
        // No shooter is set, so the arrow is not attributed to any entity.
        world.addFreshEntity(arrow);
    }

}
