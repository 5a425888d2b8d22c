/*
 * Holds the server-wide state for three minigame events (a minefield crossing, a glass bridge and
 * Simon Says) in static fields and in per-game maps of player state keyed by UUID. The build
 * methods place arena blocks and record their positions in concurrent sets so the blocks can be
 * removed later. The end methods restore the player through restorePlayerFromEvent, set a
 * five-second lockout on new events and tear down the game once its map is empty. They also grant
 * skip charges, health, food or KeepInventory, or apply a max-health penalty whose expiry is
 * stored as a millisecond timestamp based on tickTimeMs. nextSimonRound must run before
 * checkSimonCommand, because it sets the command, target item and jump baseline that the check
 * reads.
 */
package com.peldalin;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();

    // ── Stato globale skip charges ──
    public static volatile int skipCharges = 0;

    // Blocco dei nuovi eventi per un breve periodo dopo la fine di un evento
    public static volatile long postEventLockout = 0;

    // ── Stato minigiochi ──
    public static volatile boolean minefieldActive = false;
    /**
     * Set to tickTimeMs + 300_000 when a minefield run is lost, which is five minutes after the
     * loss.
     */
    private static volatile long minefieldPenaltyExpiry = 0;  // scadenza della penalità -3 cuori


    // Posizioni blocchi TNT minefield e tutti i blocchi dell'arena
    public static final Set<BlockPos> minefieldTntPositions = ConcurrentHashMap.newKeySet();
    /**
     * Every position the minefield arena occupies; endMinefield sets each one to air when the last
     * player leaves, then empties both minefield sets.
     */
    public static final Set<BlockPos> minefieldAllBlocks = ConcurrentHashMap.newKeySet();
    // ── Stato minigiochi: Squid Game ──
    public static final Set<BlockPos> squidgameFragileBlocks = ConcurrentHashMap.newKeySet();
    /**
     * Filled by buildSquidGame with every block it places, so the whole bridge can be cleared; the
     * fragile set is a subset of it.
     */
    public static final Set<BlockPos> squidgameAllBlocks = ConcurrentHashMap.newKeySet();

    // ── Stato minigiochi: Simon Says ──
    private static volatile boolean simonActive = false;
    /**
     * Server tick count at which the current round times out, set to the tick count + 100 (5 s at
     * 20 ticks per second).
     */
    private static volatile int simonCmdEndTick = 0;       // tick di scadenza round corrente
    private static volatile long simonPenaltyExpiry = 0;
    private static volatile int simonRound = 0;
    private static volatile int simonErrors = 0;
    private static volatile String simonCurrentCmd = "";   // comando corrente da eseguire
    private static volatile String simonCurrentText = "";  // testo italiano del comando
    private static volatile boolean simonJumped = false;   // traccia se player ha saltato
    private static volatile double simonLastY = 0;         // Y precedente per jump detection
    /**
     * Stays null except in HOLD_ITEM rounds with a non-empty hotbar; checkSimonCommand treats null
     * as a failed round.
     */
    private static ItemStack simonTargetItem = null;  // oggetto da tenere per HOLD_ITEM round

    // ── Stato giocatori durante eventi: salva e ripristina inventario ed effetti ──
    static final class EventPlayerState {
        /**
         * Position, rotation and dimension to return the player to after the event, kept with the
         * saved inventory, effects and food state.
         */
        ResourceKey<Level> returnWorld;
        double returnX, returnY, returnZ;
        float returnYaw, returnPitch;
        ItemStack[] savedInventory;
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * Default food and saturation values, 20 and 5.0, used when nothing else is saved.
         */
        int savedFood = 20;
        float savedSaturation = 5.0F;

        // Stato generico usato dai minigiochi
        int score = 0;         // punteggio generico / errori
        int score2 = 0;        // punteggio generico secondario
        int lives = 3;
        int endTick = 0;
        int startTick = 0;
        int phase = 0;         // fase/livello del minigioco
        long[] msTimers = new long[4]; // timer in ms
        final List<int[]> rings = new ArrayList<>();
        /**
         * Concurrent set, so it can be read and changed from more than one thread without extra
         * locking.
         */
        final Set<BlockPos> ownedBlocks = ConcurrentHashMap.newKeySet();
        int areaIndex = 0;
        final List<BlockPos> chain = new ArrayList<>();
        BlockPos parkourLastBlock = null;
    }

    // Mappe di stato per ogni gioco, indicizzate per UUID del giocatore
    private static final ConcurrentHashMap<java.util.UUID, EventPlayerState> minefieldPlayers = new ConcurrentHashMap<>();
    /**
     * A player counts as in Simon Says while present here; endSimon ends the game globally only
     * once the map is empty.
     */
    private static final ConcurrentHashMap<java.util.UUID, EventPlayerState> simonPlayers = new ConcurrentHashMap<>();

    // ── Ultimo tempo tick noto in ms ──
    public static volatile long tickTimeMs = 0;

    // ─────────────────────────────────────────────────────────────────────────
    // Minigioco: IL CAMPO MINATO
    // Il player deve attraversare un campo di blocchi con TNT nascosti
    // ─────────────────────────────────────────────────────────────────────────

    private static void endMinefield(boolean won, MinecraftServer server, ServerPlayer player, ServerLevel mfWorld, EventPlayerState s) {
        // score holds the deaths and phase holds the difficulty (0, 1 or 2); phase indexes
        // diffNames below, so it must stay in that range.
        int deaths = s.score;
        int diff   = s.phase;
        logEvent("FINE minefield [" + player.getName().getString() + "]: won=" + won + " difficoltà=" + diff + " morti=" + deaths);
        player.removeAllEffects();
        // Blocks new events for 5 seconds after this one ends, measured from the last known tick
        // time.
        postEventLockout = tickTimeMs + 5000;
        // Restores and removes the player before the emptiness check below, so the arena is
        // cleared only after the last participant has left.
        restorePlayerFromEvent(player, minefieldPlayers, server);


        if (minefieldPlayers.isEmpty()) {
            minefieldActive = false;
            // Ultimo giocatore uscito: rimuove l'arena
            if (mfWorld != null) {
                for (BlockPos bp : minefieldAllBlocks) {
                    mfWorld.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            minefieldTntPositions.clear();
            minefieldAllBlocks.clear();
        }

        // Indexed by difficulty: 0 easy, 1 medium, 2 brutal.
        String[] diffNames = {"§aFACILE", "§eMEDIO", "§cBRUTALE"};

        // A loss returns early, so no prize is given and the broadcast below only tells of the
        // penalty.
        if (!won) {
            // Tempo scaduto: titolo e penalità
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§c💣 TEMPO SCADUTO")));
            player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("§e-3 ♥ per 5 minuti!")));

            // Vita max -6 punti (3 cuori) per 5 minuti
            AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                var penId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_penalty");
                // The old modifier with the same id is removed first, so repeated losses replace
                // the −6 (three hearts) rather than stacking it.
                attr.removeModifier(penId);
                attr.addOrReplacePermanentModifier(new AttributeModifier(penId, -6.0, AttributeModifier.Operation.ADD_VALUE));
            }
            minefieldPenaltyExpiry = tickTimeMs + 300_000;

            // Annuncio a tutti i giocatori
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§c[Minefield] §f" + player.getName().getString() + " §enon ha attraversato il campo minato in tempo! §c-3♥ per 5 min. 💣")));
            return;
        }

        // ── Premio in base a difficoltà e morti ──
        String prize = "niente";
        // Fewer deaths and higher difficulty give larger prizes; for example difficulty 1 with one
        // death gives +1 skip and full health and food, while difficulty 2 still gives full health
        // with four or more deaths.
        switch (diff) {

            // ── FACILE ──
            case 0 -> {
                // Easy mode gives no skip unless the run is perfect, and three or more deaths give
                // nothing.
                if (deaths == 0) {
                    // PERFETTO: +1 skip, vita e fame piene
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 1) {
                    // 1 morte: vita+fame piene solo
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else if (deaths == 2) {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                } else {
                    prize = "§7niente (prossima volta muori meno!)";
                }
            }

            // ── MEDIO ──
            case 1 -> {
                if (deaths == 0) {
                    // +2 skip, +5 cuori, vita+fame piene, KeepInventory 5min
                    skipCharges += 2;
                    // Bonus: +5 cuori vita massima
                    AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
                    // +10 max health (five hearts) under its own id is applied before setHealth,
                    // so "full health" includes the bonus.
                    if (attr != null) {
                        var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus");
                        attr.removeModifier(bonId);
                        attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                    }
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    // KeepInventory duration in milliseconds: 300_000 is 5 minutes.
                    addKeepInventory(300_000, server);
                    prize = "§b+2 skip§e, §c+5♥§e, vita+fame piene, KeepInventory 5min";
                } else if (deaths == 1) {
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 2) {
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else if (deaths == 3) {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                } else {
                    prize = "§7niente (prossima volta stai più attento!)";
                }
            }

            // ── BRUTALE ──
            case 2 -> {
                // Only a perfect brutal run calls giveArmorOrAlternative, passing 2 for this
                // difficulty, and grants 1_200_000 ms (20 minutes) of KeepInventory.
                if (deaths == 0) {
                    // +3 skip + armatura diamante + KeepInventory 20min
                    skipCharges += 3;
                    giveArmorOrAlternative(player, 2, server);
                    addKeepInventory(1_200_000, server);
                    prize = "§b+3 skip§e, §barmatura diamante§e, KeepInventory 20min";
                } else if (deaths == 1) {
                    skipCharges += 2;
                    // Same +10 max-health bonus as a perfect medium run, but health and food are
                    // not refilled here.
                    AttributeInstance attr = player.getAttribute(Attributes.MAX_HEALTH);
                    if (attr != null) {
                        var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "minefield_bonus");
                        attr.removeModifier(bonId);
                        attr.addOrReplacePermanentModifier(new AttributeModifier(bonId, 10.0, AttributeModifier.Operation.ADD_VALUE));
                    }
                    prize = "§b+2 skip§e, §c+5♥ temporanei";
                } else if (deaths == 2) {
                    skipCharges += 1;
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§a+1 skip§e, vita e fame piene";
                } else if (deaths == 3) {
                    player.setHealth(player.getMaxHealth());
                    player.getFoodData().setFoodLevel(20);
                    player.getFoodData().setSaturation(20f);
                    prize = "§evita e fame piene";
                } else {
                    player.setHealth(player.getMaxHealth());
                    prize = "§evita piena";
                }
            }
        }

        // The win title stays 80 ticks, longer than the 60 used for a loss.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 80, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal("§a✅ CAMPO ATTRAVERSATO!")));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(
            "§eMorti: §c" + deaths + " §e— Premio: " + prize)));

        // Copied because prize is reassigned above, and a lambda may only capture effectively
        // final locals.
        String fp = prize;
        server.getPlayerList().getPlayers().forEach(p ->
            p.sendSystemMessage(Component.literal(
                "§a[Minefield] §f" + player.getName().getString() + " §eha attraversato il campo minato ("
                + diffNames[diff] + "§e) con §c" + deaths + " §emorte/i! Premio: " + fp)));

        LOGGER.info("[PeldaLin] Minefield terminato: won={}, diff={}, deaths={}, prize={}",
            won, diff, deaths, prize);
    }

    /**
     * Rebuilds the glass bridge around the origin at y=64: a walled start platform, 24 glass pairs
     * and a finish platform with a glowstone marker.
     */
    private static void buildSquidGame(ServerLevel world) {
        // Clearing first makes each build record only its own blocks and its own fragile layout.
        squidgameFragileBlocks.clear();
        squidgameAllBlocks.clear();
        var rng = new java.util.Random();

        // Zona partenza: grande piattaforma (x=-1..3, y=64, z=-1..2)
        for (int x = -1; x <= 3; x++) for (int z = -1; z <= 2; z++) {
            var bp = new BlockPos(x, 64, z);
            world.setBlock(bp, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            squidgameAllBlocks.add(bp);
        }
        // Side walls at x=−1 and x=3 run from z −2 to 3, past the platform at both ends; the next
        // loop adds the back wall at z=−2.
        for (int z = -2; z <= 3; z++) for (int y = 65; y <= 66; y++) {
            var lp = new BlockPos(-1, y, z); world.setBlock(lp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(lp);
            var rp = new BlockPos(3, y, z);  world.setBlock(rp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(rp);
        }
        for (int x = -1; x <= 3; x++) for (int y = 65; y <= 66; y++) {
            var bp = new BlockPos(x, y, -2); world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3); squidgameAllBlocks.add(bp);
        }

        // Ponte di vetro z=4..50, 24 coppie di blocchi (x=0 e x=2)
        for (int i = 0; i < 24; i++) {
            // Pairs sit at even z from 4 to 50 (i=23 gives 4+46); odd z rows and the x=1 column
            // are left empty, so the player must step across.
            int z = 4 + i * 2;
            // Exactly one block of each pair is marked fragile: true marks x=0, false marks x=2.
            boolean fragileIsLeft = rng.nextBoolean(); // quale lato è fragile in questa coppia?
            for (int x : new int[]{0, 2}) {
                var bp = new BlockPos(x, 64, z);
                world.setBlock(bp, Blocks.GLASS.defaultBlockState(), 3);
                squidgameAllBlocks.add(bp);
                // fragile = lato sinistro (x=0) se fragileIsLeft, altrimenti lato destro
                if ((x == 0) == fragileIsLeft) squidgameFragileBlocks.add(bp);
            }
        }

        // Zona arrivo (z=52..55): piattaforma solida + colonna di glowstone
        for (int x = -1; x <= 3; x++) for (int z = 52; z <= 55; z++) {
            // Finish platform spans z 52..55, leaving z=51 empty after the last pair at z=50.
            var bp = new BlockPos(x, 64, z); world.setBlock(bp, Blocks.SMOOTH_STONE.defaultBlockState(), 3); squidgameAllBlocks.add(bp);
        }
        for (int y = 65; y <= 67; y++) {
            // Three glowstone blocks stacked at x=1, z=56, one block beyond the finish platform.
            var gp = new BlockPos(1, y, 56); world.setBlock(gp, Blocks.GLOWSTONE.defaultBlockState(), 3); squidgameAllBlocks.add(gp);
        }

        LOGGER.info("[PeldaLin] SquidGame arena costruita: {} blocchi fragili.", squidgameFragileBlocks.size());
    }

    /**
     * Starts a round: it picks a random command, resets the jump baseline, sets a 100-tick
     * deadline and shows a title with round simonRound + 1. It then plays a pling whose pitch
     * rises by 0.04 per round, so round index 5 plays at 1.0.
     */
    private static void nextSimonRound(ServerPlayer player, MinecraftServer server) {
        var rnd = new java.util.Random();
        // Ten commands with equal odds; HOLD_ITEM may fall back to JUMP below.
        java.util.List<String> pool = new java.util.ArrayList<>(java.util.Arrays.asList(
            "JUMP", "LOOK_NORTH", "LOOK_SOUTH", "LOOK_EAST", "LOOK_WEST",
            "SNEAK", "SPRINT", "LOOK_UP", "LOOK_DOWN", "HOLD_ITEM"
        ));
        simonCurrentCmd = pool.get(rnd.nextInt(pool.size()));
        simonJumped = false;
        // Clears the jump flag and stores the current Y as the baseline for detecting this round's
        // jump.
        simonLastY = player.getY();
        simonCmdEndTick = server.getTickCount() + 100; // 5 secondi per eseguire

        // Per HOLD_ITEM: sceglie un item casuale dall'hotbar
        simonTargetItem = null;
        // The switch also fixes the final command, because HOLD_ITEM with an empty hotbar rewrites
        // simonCurrentCmd to JUMP.
        String text = switch (simonCurrentCmd) {
            case "JUMP"       -> "§eSalta!";
            case "LOOK_NORTH" -> "§eGuarda a §bNord§e!";
            case "LOOK_SOUTH" -> "§eGuarda a §cSud§e!";
            case "LOOK_EAST"  -> "§eGuarda a §aEst§e!";
            case "LOOK_WEST"  -> "§eGuarda a §6Ovest§e!";
            case "SNEAK"      -> "§eSiediti! §7(tieni Shift)";
            case "SPRINT"     -> "§eCorri! §7(tieni W)";
            case "LOOK_UP"    -> "§eGuarda in §bsu§e!";
            case "LOOK_DOWN"  -> "§eGuarda in §cgiù§e!";
            case "HOLD_ITEM"  -> {
                // Leggi oggetti dall'hotbar, prendine uno casuale
                java.util.List<ItemStack> inv = new java.util.ArrayList<>();
                // Looks only at hotbar slots 0–8 and skips empty stacks, so the target is always
                // an item the player can select at once.
                for (int i = 0; i < 9; i++) {
                    var s = player.getInventory().getItem(i);
                    if (!s.isEmpty()) inv.add(s);
                }
                // With nothing in the hotbar the round becomes JUMP, and simonTargetItem stays
                // null.
                if (inv.isEmpty()) { // se hotbar vuota --> fallback su JUMP
                    simonCurrentCmd = "JUMP";
                    yield "§eSalta!";
                }
                // The stored stack is compared only by item type in checkSimonCommand, so count
                // and other stack data do not matter.
                simonTargetItem = inv.get(rnd.nextInt(inv.size()));
                yield "§eTieni in mano: §f" + simonTargetItem.getHoverName().getString() + "§e!";
            }
            default -> "§eSalta!";
        };
        // Kept with simonCurrentCmd so the text shown matches the command that is checked.
        simonCurrentText = text;

        // Titolo al centro dello schermo
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
        // The round number shown is one-based, while simonRound counts completed rounds from zero.
        player.connection.send(new ClientboundSetTitleTextPacket(
            Component.literal("§d🎭 Simon Says §8— §eRound " + (simonRound + 1))));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(text)));

        // Segnale audio
        player.serverLevel().playSound(null, player.blockPosition(),
            SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1f,
            0.8f + (simonRound * 0.04f));
    }

    /**
     * Tells whether the player is carrying out the current command right now; it reads only what
     * nextSimonRound and the jump tracking have set.
     */
    private static boolean checkSimonCommand(ServerPlayer player) {
        return switch (simonCurrentCmd) {

            case "JUMP" -> simonJumped;

            case "LOOK_NORTH" -> {
                // Maps any yaw into [0, 360): for example −90 gives (−90 + 360) % 360 = 270, which
                // falls in the east range 225–315; north is centred on 180.
                float yw = ((player.getYRot() % 360) + 360) % 360;
                yield yw > 135 && yw < 225;
            }
            case "LOOK_SOUTH" -> {
                float ys = ((player.getYRot() % 360) + 360) % 360;
                // South wraps around 0, so it needs an OR of two ranges; yaw 350 or 10 passes.
                yield ys < 45 || ys > 315;
            }
            case "LOOK_EAST" -> {
                float ye = ((player.getYRot() % 360) + 360) % 360;
                yield ye > 225 && ye < 315;
            }
            case "LOOK_WEST" -> {
                float yo = ((player.getYRot() % 360) + 360) % 360;
                // All four ranges are open, so exact yaws of 45, 135, 225 or 315 match no
                // direction.
                yield yo > 45 && yo < 135;
            }
            case "SNEAK"  -> player.isShiftKeyDown();
            case "SPRINT" -> player.isSprinting();
            // Pitch is negative when looking up; it must pass −60 or 60, so only a steep look
            // counts.
            case "LOOK_UP"   -> player.getXRot() < -60;  // guarda molto in su
            case "LOOK_DOWN" -> player.getXRot() > 60;   // guarda molto in giù
            case "HOLD_ITEM" -> {
                // A null target only happens if the round was not set up as a real HOLD_ITEM
                // round, and that is treated as a failure.
                if (simonTargetItem == null) yield false;
                ItemStack hand = player.getMainHandItem();
                yield !hand.isEmpty() && hand.getItem() == simonTargetItem.getItem();
            }
            default -> false;
        };
    }

    // ── SIMON: FINE (vittoria o sconfitta) ────────────────────────────────────

    private static void endSimon(String outcome, MinecraftServer server, ServerPlayer player) {
        // NOTA: outcome "win" = vittoria, qualsiasi altro valore = sconfitta
        logEvent("FINE simon_says [" + player.getName().getString() + "]: esito=" + outcome + " round=" + simonRound + "/10 errori=" + simonErrors);
        // Effects are cleared before restoring the player's saved state.
        player.removeAllEffects();
        postEventLockout = tickTimeMs + 5000;
        // Removing the player first lets the check below see whether anyone is still playing.
        restorePlayerFromEvent(player, simonPlayers, server);


        // The Simon round fields are not reset here; the next call to nextSimonRound overwrites
        // them.
        if (simonPlayers.isEmpty()) {
            simonActive    = false;
        }

        // Only the exact string "win" counts as a victory; any other outcome, including null,
        // takes the loss branch.
        if ("win".equals(outcome)) {
            // Vittoria: +2 skip + KeepInventory 10min
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§d[Simon Says] §f" + player.getName().getString() + " §eha completato tutti i 10 round! §a+2 skip + KeepInv 10 min 🎭")));
            // 600_000 ms is 10 minutes of KeepInventory, together with 2 skip charges.
            addKeepInventory(600_000, server); // 10 minuti KeepInventory
            skipCharges += 2;
            // Nessun malus
        } else {
            // Sconfitta (3 errori): -2 ♥ per 5 min
            server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(
                    "§c[Simon Says] §f" + player.getName().getString() + " §eha sbagliato 3 volte (round §c" + simonRound + "§e)! −2♥ per 5 minuti 💀")));
            // −4 max health is two hearts, added as a transient modifier after removing any
            // earlier one with the same id, so losses do not stack.
            var attr = player.getAttribute(Attributes.MAX_HEALTH);
            if (attr != null) {
                attr.removeModifier(ResourceLocation.fromNamespaceAndPath("peldalin", "simon_penalty"));
                attr.addTransientModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("peldalin", "simon_penalty"),
                    -4.0, AttributeModifier.Operation.ADD_VALUE));
            }
            // Lowers current health to the reduced maximum; with 20 max and full health, the
            // player drops to 16.
            player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            // The penalty lasts 300_000 ms (5 minutes) from the last known tick time.
            simonPenaltyExpiry = tickTimeMs + 300_000;
        }
    }

    // ── SIMON: costruzione arena ──
    private static void buildSimonArena(ServerLevel world) {
        // Piattaforma 11×11 al centro dell'arena
        int cx = 0, cz = 0, sy = 64, r = 5;
        // With r=5 the platform runs from −5 to 5 on both axes, an 11×11 square at y=64.
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // Outer ring tiles are stone bricks and the inner 9×9 is smooth stone.
                boolean border = (x == cx-r || x == cx+r || z == cz-r || z == cz+r);
                world.setBlock(new BlockPos(x, sy, z),
                    border ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        }
        // Lanterne agli angoli
        world.setBlock(new BlockPos(cx-4, sy+1, cz-4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        // Lanterns sit one block inside the border at the ±4 corners, on top of the platform.
        world.setBlock(new BlockPos(cx+4, sy+1, cz-4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        world.setBlock(new BlockPos(cx-4, sy+1, cz+4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        world.setBlock(new BlockPos(cx+4, sy+1, cz+4), Blocks.SEA_LANTERN.defaultBlockState(), 3);
        // Blocchi di colore direzionali (riferimento visivo per LOOK_N/S/E/W)
        world.setBlock(new BlockPos(cx, sy+1, cz-r), Blocks.BLUE_CONCRETE.defaultBlockState(), 3);   // North
        // Coloured markers stand on the border midpoints at y=65; north is −z, which is the
        // direction the LOOK_NORTH yaw range checks.
        world.setBlock(new BlockPos(cx, sy+1, cz+r), Blocks.RED_CONCRETE.defaultBlockState(), 3);    // South
        world.setBlock(new BlockPos(cx+r, sy+1, cz), Blocks.LIME_CONCRETE.defaultBlockState(), 3);   // East
        world.setBlock(new BlockPos(cx-r, sy+1, cz), Blocks.YELLOW_CONCRETE.defaultBlockState(), 3); // West
    }

}
