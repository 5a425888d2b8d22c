/*
 * Keeps players' inventories, effects, food and position aside while they take part in a
 * server-side event, and puts them back afterwards. savePlayerToEvent captures and clears a
 * player's state into an EventPlayerState held in a map the caller supplies, and also stores a
 * separate emergency copy of the inventory. restorePlayerFromEvent removes that entry, reapplies
 * the saved state and teleports the player back. Inventories can also be written to and read from
 * NBT files under the game directory's config folder, and minecraft-namespace items are
 * round-tripped through ItemStack.CODEC on load or restore. An impostor round tracks suspect
 * entity ids; ending it changes a global skip-charge counter and announces the result to every
 * online player.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * The NeoForge loader finds and loads this class as the mod with id "peldalin" through this
 * annotation.
 */
@Mod("peldalin")
public class PeldaLin {

    /**
     * Shared by every helper below; file, codec and restore failures are logged here instead of
     * being thrown to the caller.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // !skip — charges system
    /** Skip charges: +1 for each impostor round won, -1 (never below 0) for each round lost. */
    public static volatile int skipCharges = 0;

    // ── Impostor round ───────────────────────────────────────────────────────
    /** True while an !impostor round is active. */
    public static volatile boolean impostorActive = false;
    /** Impostor id for the current round. null when idle. */
    private static volatile UUID impostorId = null;
    /** UUIDs of all suspect entities spawned this round. */
    private static final java.util.Set<UUID> impostorSuspects = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Username shown in the round result messages. */
    private static volatile String impostorUsername = "";

    // Saved food state — locked at max during events
    private static int eventSavedFood = 20;
    /**
     * These two static fields hold a single food snapshot for the whole server, not one per
     * player. A second saveFoodAndLock before restoreEventFood replaces the first values, and
     * restoreEventFood sets them back to 20 and 5.0f.
     */
    private static float eventSavedSaturation = 5.0f;

    /** All server-side mutable state saved while a player is in an event. */
    static final class EventPlayerState {
        /**
         * restorePlayerFromEvent looks this dimension key up on the server; if it is null or no
         * level matches it, the player is restored in place without a teleport.
         */
        ResourceKey<Level> returnWorld;
        /**
         * Captured before any other change in savePlayerToEvent and passed unchanged to teleportTo
         * on restore.
         */
        double returnX, returnY, returnZ;
        float returnYaw, returnPitch;
        /**
         * Indexed like the inventory container: 0..35 main, 36..39 armor through INV_ARMOR_SLOTS,
         * 40 offhand, which is the layout restoreInventory expects.
         */
        ItemStack[] savedInventory;
        /**
         * Filled with new MobEffectInstance objects built from effect, duration, amplifier and the
         * ambient and visible flags; restore adds them back after clearing the current effects.
         */
        final java.util.List<MobEffectInstance> savedEffects = new java.util.ArrayList<>();
        /**
         * The defaults of 20 and 5.0f are always overwritten by savePlayerToEvent before the state
         * is stored.
         */
        int savedFood = 20;
        float savedSaturation = 5.0f;
        int score = 0, score2 = 0, lives = 3, endTick = 0, startTick = 0, phase = 0;
        long[] msTimers = new long[4];
        final java.util.List<int[]> rings = new java.util.ArrayList<>();
        /**
         * A concurrent set, so it can be read and modified from different threads without external
         * locking.
         */
        final java.util.Set<BlockPos> ownedBlocks = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * Set to the map size just before insertion, so the first stored player gets 0 and the
         * second gets 1; the value depends on how many entries remain in the map at that moment.
         */
        int areaIndex = 0;
        final java.util.List<BlockPos> chain = new java.util.ArrayList<>();
        BlockPos parkourLastBlock = null;
    }

    // ── Emergency inventory backup ───────────────────────────────────────────
    private static final java.util.concurrent.ConcurrentHashMap<UUID, ItemStack[]> eventEmergencyInv;
    /**
     * Keyed by the same player UUID as eventEmergencyInv; savePlayerToEvent always stores
     * Long.MAX_VALUE here.
     */
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> eventEmergencyExpiry;

    // Timestamp (ms) of the last backup read from file
    private static volatile long autoBackupTime;

    /**
     * The order of this array fixes which equipment slot maps to indices 36+i in captureInventory,
     * saveAndClearInventory and restoreInventory, so all three stay consistent only while they
     * share it.
     */
    private static final EquipmentSlot[] INV_ARMOR_SLOTS;

    /**
     * The active flag is cleared first. Resistance is then removed from every online player, and
     * each suspect id is looked up in that player's level, so a suspect is found through any
     * player standing in its level; null lookups are skipped.
     */
    private static void endImpostor(MinecraftServer server, boolean won) {
        impostorActive = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            // Remove all suspect entities
            if (p.level() instanceof ServerLevel sl) {
                for (UUID suspectId : impostorSuspects) {
                    Entity e = sl.getEntity(suspectId);
                    if (e != null) e.discard();
                }
            }
        }
        // The suspect set and impostor id are reset only after every player's level has been
        // searched.
        impostorSuspects.clear();
        impostorId = null;

        // On a win the counter is raised before any message is built, so a total of 2 becomes 3
        // and both the subtitle and the chat line show 3.
        if (won) {
            // +1 skip charge — no item given, just a counter
            skipCharges++;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Sets fade-in, stay and fade-out to 5, 60 and 20 ticks before the title and
                // subtitle texts are sent.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a🕵 CORRETTO!")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§e+1 skip charge! §7(" + skipCharges + " totali)")));
            }
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§d[Impostor] §a✔ §f" + impostorUsername
                    + "§e ha trovato l'impostore! §a+1 skip charge! §7(totali: §f" + skipCharges + "§7)")));
            LOGGER.info("[PeldaLin] !impostor vinto — +1 skip charge ({} totali).", skipCharges);
        } else {
            // Lose one skip charge (won't go below 0)
            boolean hadCharges = skipCharges > 0;
            if (skipCharges > 0) skipCharges--;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c🕵 SBAGLIATO!")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
                    hadCharges
                        ? "§c-1 skip charge! §7(" + skipCharges + " rimaste)"
                        : "§7Nessuna charge da perdere!")));
            }
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§d[Impostor] §c✗ §f" + impostorUsername
                    + "§e" + (hadCharges
                        ? " perde 1 skip charge! §7(" + skipCharges + " rimaste)"
                        : " nessuna charge da perdere."))));
            LOGGER.info("[PeldaLin] !impostor perso — skipCharges ora: {}.", skipCharges);
        }
    }

    /** Repairs all damageable items in the player's inventory to full durability. */
    private static void repairInventory(ServerPlayer player) {
        // Walks every container slot, armor and offhand included, and resets the damage value of
        // each damageable stack to 0; sendAllDataToRemote then pushes the repaired stacks to the
        // client's open menu.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.isDamageableItem())
                stack.setDamageValue(0);
        }
        player.containerMenu.sendAllDataToRemote();
    }

    /** Read-only snapshot of the inventory; nothing is changed. */
    private static ItemStack[] captureInventory(ServerPlayer player) {
        // Each stack is copied, so later changes to the player's inventory never reach the
        // snapshot.
        Inventory inv = player.getInventory();
        // 41 slots: 36 main + 4 armor + 1 offhand
        int size = inv.getContainerSize();
        ItemStack[] snap = new ItemStack[size];
        // Main slots 0..35 come from the inventory, armor from INV_ARMOR_SLOTS into 36 onward, and
        // the offhand into index 40.
        for (int i = 0; i < 36; i++) snap[i] = inv.getItem(i).copy();
        for (int i = 0; i < INV_ARMOR_SLOTS.length; i++) snap[36 + i] = player.getItemBySlot(INV_ARMOR_SLOTS[i]).copy();
        snap[40] = player.getItemBySlot(EquipmentSlot.OFFHAND).copy();
        return snap;
    }

    // ── Auto-backup to file ──────────────────────────────────────────────────

    /** Path: <gamedir>/config/PeldaLin/inventory_backup.dat */
    private static java.nio.file.Path backupFilePath() {
        // Resolved again on every call from the game directory, so save and load always point at
        // the same single file.
        return FMLPaths.GAMEDIR.get()
            .resolve("config").resolve("PeldaLin").resolve("inventory_backup.dat");
    }

    /** Salva il backup su disco in formato NBT (con ItemStack.save). */
    private static void saveBackupToFile(ServerPlayer player, ItemStack[] items) {
        // Each call overwrites the one backup file with a timestamp, the player's name and a list
        // of non-empty stacks tagged with their slot index; any failure is only logged, so callers
        // cannot tell whether the write succeeded.
        try {
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            root.putLong("timestamp", System.currentTimeMillis());
            root.putString("player", player.getName().getString());
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            RegistryAccess ra = player.registryAccess();
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null || items[i].isEmpty()) continue;
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.putInt("slot", i);
                net.minecraft.nbt.CompoundTag itemTag =
                    (net.minecraft.nbt.CompoundTag) items[i].save(ra, new net.minecraft.nbt.CompoundTag());
                tag.put("item", itemTag);
                list.add(tag);
            }
            root.put("items", list);
            java.nio.file.Path p = backupFilePath();
            java.nio.file.Files.createDirectories(p.getParent());
            // Written gzip-compressed, so the file has to be read with NbtIo.readCompressed as
            // loadBackupFromFile does.
            net.minecraft.nbt.NbtIo.writeCompressed(root, p);
        } catch (Exception e) {
            LOGGER.warn("[Backup] Errore salvataggio file: {}", e.getMessage());
        }
    }

    /** Carica il backup dal disco. Restituisce null se il file non esiste o in caso di errore. */
    private static ItemStack[] loadBackupFromFile(MinecraftServer server) {
        try {
            java.nio.file.Path p = backupFilePath();
            // A missing file returns null instead of an empty array, so callers can tell "no
            // backup" apart from "backup of an empty inventory".
            if (!java.nio.file.Files.exists(p)) return null;
            net.minecraft.nbt.CompoundTag root =
                net.minecraft.nbt.NbtIo.readCompressed(p, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // autoBackupTime is updated as a side effect before the items are parsed, so it
            // changes even if item parsing later fails.
            autoBackupTime = root.getLong("timestamp");
            net.minecraft.nbt.ListTag list = root.getList("items",
                net.minecraft.nbt.Tag.TAG_COMPOUND);
            ItemStack[] items = new ItemStack[41];
            RegistryAccess.Frozen ra = server.registryAccess();
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag tag = list.getCompound(i);
                int idx = tag.getInt("slot");
                // Slot indices outside 0..40 are dropped, which keeps a malformed or foreign file
                // from writing past the 41-entry array.
                if (idx < 0 || idx >= items.length) continue;
                net.minecraft.nbt.CompoundTag itemTag = tag.getCompound("item");
                // A stack that fails to parse becomes EMPTY instead of stopping the whole load.
                ItemStack raw = ItemStack.parse(ra, itemTag).orElse(ItemStack.EMPTY);
                // Sanitizzazione (stessa logica di restoreInventory): re-passa gli item
                // "minecraft:*" attraverso il codec vanilla.
                if (!raw.isEmpty()) {
                    // Only items whose registry key is in the minecraft namespace are encoded and
                    // decoded again with ItemStack.CODEC; the result replaces the parsed stack
                    // only when encoding succeeds and decoding yields a non-empty stack.
                    String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(raw.getItem()).getNamespace();
                    if ("minecraft".equals(ns)) {
                        try {
                            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                                (net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag>)
                                    (net.minecraft.resources.RegistryOps<?>)
                                    server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
                            com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> enc =
                                ItemStack.CODEC.encodeStart(ops, raw);
                            if (!enc.isError()) {
                                java.util.Optional<ItemStack> back =
                                    ItemStack.CODEC.parse(ops, enc.getOrThrow()).result();
                                if (back.isPresent() && !back.get().isEmpty()) raw = back.get();
                            }
                        } catch (Exception ignored) { /* resta il parsed grezzo */ }
                    }
                }
                items[idx] = raw;
            }
            // Slots with no saved entry are filled with EMPTY, so a non-null result never contains
            // null elements.
            for (int i = 0; i < items.length; i++) if (items[i] == null) items[i] = ItemStack.EMPTY;
            LOGGER.info("[Backup] Backup caricato dal file ({})", new java.text.SimpleDateFormat("HH:mm:ss dd/MM").format(new java.util.Date(autoBackupTime)));
            return items;
        } catch (Exception e) {
            LOGGER.warn("[Backup] Errore caricamento file: {}", e.getMessage());
            return null;
        }
    }

    /** Captures then wipes the inventory. Returns a copy of what was saved. */
    private static ItemStack[] saveAndClearInventory(ServerPlayer player) {
        // Copies every container slot and counts non-empty stacks. The log summary names only the
        // first ten; with 12 stacks it lists ten names followed by "..." but still reports 12.
        Inventory inv = player.getInventory();
        int size = inv.getContainerSize();
        ItemStack[] saved = new ItemStack[size];
        int count = 0;
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < size; i++) {
            saved[i] = inv.getItem(i).copy();
            if (!saved[i].isEmpty()) {
                count++;
                if (count <= 10) {
                    if (items.length() > 0) items.append(", ");
                    items.append(saved[i].getHoverName().getString());
                    if (saved[i].getCount() > 1) items.append("×").append(saved[i].getCount());
                } else if (count == 11) {
                    items.append("...");
                }
            }
        }
        // Clear main, armour and offhand slots
        for (int i = 0; i < 36; i++) inv.setItem(i, ItemStack.EMPTY);
        for (EquipmentSlot slot : INV_ARMOR_SLOTS) player.setItemSlot(slot, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        logEvent("INV SALVATO [" + player.getName().getString() + "]: " + count + " oggetti — " + items);
        // Sends the now-empty inventory to the client so it does not keep showing the old items.
        player.containerMenu.sendAllDataToRemote();
        return saved;
    }

    private static void restoreInventory(ServerPlayer player, ItemStack[] saved) {
        // A null array is logged and the player's current inventory is left untouched.
        if (saved == null) {
            logEvent("INV RIPRISTINATO [" + player.getName().getString() + "]: ERRORE — saved=null, nessun ripristino!");
            return;
        }
        Inventory inv = player.getInventory();
        // Using the smaller length keeps the loop inside both the saved array and the live
        // container.
        int size = Math.min(saved.length, inv.getContainerSize());
        int count = 0;
        // Gli item "minecraft:*" vengono ri-passati attraverso il codec vanilla.
        // Best-effort: se fallisce, resta l'item grezzo.
        net.minecraft.server.MinecraftServer srv = player.getServer();
        for (int i = 0; i < size; i++) {
            // Each stack is copied before use, so the player never shares an ItemStack instance
            // with the saved array and it can be restored again.
            ItemStack raw = (saved[i] != null) ? saved[i].copy() : ItemStack.EMPTY;
            // Sanitising needs the server's registry access, so it is skipped when the player has
            // no server and the raw copy is placed as is.
            if (!raw.isEmpty() && srv != null) {
                String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(raw.getItem()).getNamespace();
                if ("minecraft".equals(ns)) {
                    try {
                        net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                            (net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag>)
                                (net.minecraft.resources.RegistryOps<?>)
                                srv.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
                        com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> enc =
                            ItemStack.CODEC.encodeStart(ops, raw);
                        if (!enc.isError()) {
                            java.util.Optional<ItemStack> back =
                                ItemStack.CODEC.parse(ops, enc.getOrThrow()).result();
                            if (back.isPresent() && !back.get().isEmpty()) raw = back.get();
                        }
                    } catch (Exception se) {
                        // best-effort: se la re-serializzazione fallisce, l'item grezzo resta
                        LOGGER.warn("[PeldaLin] restoreInventory: sanitizzazione vanilla fallita su slot {} (mantenuto): {}", i, se.getMessage());
                    }
                }
            }
            // Sends indices 36..39 to armor through INV_ARMOR_SLOTS and 40 to the offhand,
            // matching the layout written by saveAndClearInventory.
            if (i >= 36 && i <= 39) {
                // Armor slots 36..39
                player.setItemSlot(INV_ARMOR_SLOTS[i - 36], raw);
            } else if (i == 40) {
                // Offhand slot
                player.setItemSlot(EquipmentSlot.OFFHAND, raw);
            } else {
                inv.setItem(i, raw);
            }
            if (!raw.isEmpty()) count++;
        }
        logEvent("INV RIPRISTINATO [" + player.getName().getString() + "]: " + count + " oggetti");
        // Marks the inventory as changed after all slots have been written.
        inv.setChanged();
    }

    /** Saves current food state and sets hunger+saturation to max. */
    private static void saveFoodAndLock(ServerPlayer player) {
        // Stores the current hunger and saturation in the shared static fields, then sets hunger
        // to 20 and saturation to 20.0f.
        FoodData food = player.getFoodData();
        eventSavedFood       = food.getFoodLevel();
        eventSavedSaturation = food.getSaturationLevel();
        food.setFoodLevel(20);
        food.setSaturation(20.0f);
    }

    /** Restores the food state saved at the last saveFoodAndLock call. */
    private static void restoreEventFood(ServerPlayer player) {
        FoodData food = player.getFoodData();
        food.setFoodLevel(eventSavedFood);
        food.setSaturation(eventSavedSaturation);
        eventSavedFood       = 20;
        eventSavedSaturation = 5.0f;
    }

    /** Saves state WITHOUT teleporting. */
    static EventPlayerState savePlayerToEvent(
            ServerPlayer player,
            java.util.concurrent.ConcurrentHashMap<UUID, EventPlayerState> map) {
        // Order matters: position and rotation are read first, effects are copied before
        // removeAllEffects, food is saved before being raised to 20 and 20.0f, and the inventory
        // is copied before it is cleared.
        EventPlayerState s = new EventPlayerState();
        s.returnWorld = player.level().dimension();
        s.returnX = player.getX(); s.returnY = player.getY(); s.returnZ = player.getZ();
        s.returnYaw = player.getYRot(); s.returnPitch = player.getXRot();
        for (MobEffectInstance e : player.getActiveEffects())
            s.savedEffects.add(new MobEffectInstance(
                e.getEffect(), e.getDuration(), e.getAmplifier(), e.isAmbient(), e.isVisible()));
        player.removeAllEffects();
        FoodData food = player.getFoodData();
        s.savedFood = food.getFoodLevel(); s.savedSaturation = food.getSaturationLevel();
        food.setFoodLevel(20); food.setSaturation(20.0f);
        s.savedInventory = saveAndClearInventory(player);
        // Copia separata per il backup d'emergenza
        ItemStack[] evEmergencyCopy = new ItemStack[s.savedInventory.length];
        for (int i = 0; i < s.savedInventory.length; i++)
            evEmergencyCopy[i] = s.savedInventory[i] != null ? s.savedInventory[i].copy() : ItemStack.EMPTY;
        eventEmergencyInv.put(player.getUUID(), evEmergencyCopy);
        // Long.MAX_VALUE as the expiry means this entry never passes a time-based expiry check.
        eventEmergencyExpiry.put(player.getUUID(), Long.MAX_VALUE);
        // Computed before the put, so it counts only players already in the map; put replaces any
        // earlier entry with the same UUID.
        s.areaIndex = map.size();
        map.put(player.getUUID(), s);
        return s;
    }

    static void restorePlayerFromEvent(
            ServerPlayer player,
            java.util.concurrent.ConcurrentHashMap<UUID, EventPlayerState> map,
            MinecraftServer server) {
        // The entry is removed before anything is restored, so a second call for the same player
        // finds nothing and only logs an error.
        EventPlayerState s = map.remove(player.getUUID());
        if (s == null) {
            logEvent("RESTORE [" + player.getName().getString() + "]: ERRORE — stato non trovato nella mappa!");
            return;
        }
        // Effects gained during the event are cleared before the saved ones are added back; the
        // emergency maps are not touched here.
        player.removeAllEffects();
        for (MobEffectInstance e : s.savedEffects) player.addEffect(e);
        player.getFoodData().setFoodLevel(s.savedFood);
        player.getFoodData().setSaturation(s.savedSaturation);
        restoreInventory(player, s.savedInventory);
        // Teleporting happens last, after effects, food and inventory are back, using the saved
        // coordinates and rotation with no relative movement flags.
        if (s.returnWorld != null) {
            ServerLevel retLvl = server.getLevel(s.returnWorld);
            if (retLvl != null)
                player.teleportTo(retLvl, s.returnX, s.returnY, s.returnZ, java.util.Set.of(), s.returnYaw, s.returnPitch);
        }
    }

    /**
     * Creates an item from an SNBT string using ItemStack.CODEC.
     * Returns EMPTY if parsing fails.
     */
    private static ItemStack makeEnchantedItem(String snbt, MinecraftServer server) {
        // SNBT syntax errors throw and are caught below, while a tag that the codec rejects gives
        // an empty result; both cases return EMPTY.
        try {
            net.minecraft.nbt.Tag nbt = net.minecraft.nbt.TagParser.parseTag(snbt);
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            return ItemStack.CODEC.parse(ops, nbt).result().orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.warn("[PeldaLin] makeEnchantedItem fallito ({}), restituisco EMPTY. SNBT: {}", e.getMessage(), snbt);
            return ItemStack.EMPTY;
        }
    }

    // ── Labyrinth inventory persistence ─────────────────────────────────────
    /** Persists the labyrinth's saved inventory to disk (synchronous write). */
    private static void persistLabyrinthInventory(ItemStack[] saved, MinecraftServer server) {
        // A null array writes nothing and leaves any earlier file in place.
        if (saved == null) return;
        try {
            net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
            net.minecraft.nbt.ListTag   list   = new net.minecraft.nbt.ListTag();
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            for (int i = 0; i < saved.length; i++) {
                if (saved[i] == null || saved[i].isEmpty()) continue;
                com.mojang.serialization.DataResult<net.minecraft.nbt.Tag> result =
                    ItemStack.CODEC.encodeStart(ops, saved[i]);
                // Stacks the codec cannot encode are skipped without logging, so they are missing
                // from the file.
                if (result.result().isEmpty()) continue;
                net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
                entry.putInt("Slot", i);
                entry.put("Item", result.result().get());
                list.add(entry);
            }
            root.put("items", list);
            // The original array length is stored so the loader can rebuild an array of the same
            // size.
            root.putInt("size", saved.length);
            java.nio.file.Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat");
            java.nio.file.Files.createDirectories(f.getParent());
            // Written uncompressed, unlike the backup file, so it must be read with NbtIo.read as
            // loadLabyrinthInvFromDisk does.
            net.minecraft.nbt.NbtIo.write(root, f);
            LOGGER.info("[PeldaLin] Inventario labyrinth persistito su disco ({} item).", list.size());
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Impossibile persistere inventario labyrinth: {}", e.getMessage());
        }
    }

    /** Loads the persisted labyrinth inventory from disk. Returns null if file missing or unreadable. */
    private static ItemStack[] loadLabyrinthInvFromDisk(MinecraftServer server) {
        try {
            java.nio.file.Path f = FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat");
            if (!java.nio.file.Files.exists(f)) return null;
            net.minecraft.nbt.CompoundTag root = net.minecraft.nbt.NbtIo.read(f);
            if (root == null) return null;
            // Falls back to 46 entries when the file carries no size value.
            int size = root.contains("size") ? root.getInt("size") : 46;
            ItemStack[] stacks = new ItemStack[size];
            // Every slot starts as EMPTY, so slots without an entry and stacks that fail to parse
            // both end up empty rather than null.
            java.util.Arrays.fill(stacks, ItemStack.EMPTY);
            // Type 10 is the NBT compound tag id, so only compound entries are returned from the
            // list.
            net.minecraft.nbt.ListTag list = root.getList("items", 10);
            net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                server.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.nbt.CompoundTag entry = list.getCompound(i);
                int slot = entry.getInt("Slot");
                // Entries with an out-of-range slot or without an Item tag are skipped.
                if (slot < 0 || slot >= stacks.length || !entry.contains("Item")) continue;
                stacks[slot] = ItemStack.CODEC.parse(ops, entry.get("Item")).result()
                    .orElse(ItemStack.EMPTY);
            }
            // The logged number is the count of stored entries, not the array size.
            LOGGER.info("[PeldaLin] Inventario labyrinth caricato da disco ({} slot).", list.size());
            return stacks;
        } catch (Exception e) {
            LOGGER.error("[PeldaLin] Impossibile caricare inventario labyrinth da disco: {}", e.getMessage());
            return null;
        }
    }

    /** Deletes the labyrinth persist file. */
    private static void deleteLabyrinthInvFile() {
        try {
            // A missing file is not an error, and any other failure is silently ignored.
            java.nio.file.Files.deleteIfExists(
                FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin/labyrinth_inv.dat"));
        } catch (Exception ignored) {}
    }


    // ── Parkour heart bonus ────────────────────────────────────────────────────
    /** Replaces the parkour max-health modifier with the given amount and heals the player to full. */
    private static void addParkourHearts(ServerPlayer player, double bonus, String reason) {
        // Returns without change when the player has no max-health attribute.
        AttributeInstance mh = player.getAttribute(Attributes.MAX_HEALTH);
        if (mh == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("peldalin", "parkour_hearts");
        // Removing the modifier by its fixed id before adding it again makes each call replace the
        // bonus instead of adding to it.
        mh.removeModifier(id);
        AttributeModifier mod = new AttributeModifier(id, bonus,
            AttributeModifier.Operation.ADD_VALUE);
        mh.addOrReplacePermanentModifier(mod);
        // Health is then set to the new maximum; with a base of 20 and a bonus of 4.0, max health
        // becomes 24 and the player is healed to 24.
        player.setHealth(player.getMaxHealth());
    }

}
