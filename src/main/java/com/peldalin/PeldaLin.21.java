/*
 * Holds the mod's server-wide static state and runs two features on it: a music queue shared by
 * every player, and the end of a Squid Game round for one player. Music moves as a play
 * instruction from server to clients and a song-ended signal from clients back to the server. The
 * first song-ended signal advances the global queue and sends the next song to every player. Squid
 * Game players are kept in a map of per-player snapshots. A fall spends a life in
 * squidgameNextAttempt, which either respawns the player or hands over to endSquidGame for
 * restore, cleanup and the reward or penalty of the outcome.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Mod entry class. Everything in it is static, so its state lasts as long as the loaded class and
 * is shared by all players and worlds.
 */
@Mod("peldalin")
public class PeldaLin {

    public static final Logger LOGGER = LogUtils.getLogger();

    // ─── Music Sync ───
    /** Query corrente in riproduzione */
    public static volatile String musicCurrentQuery = "";
    /** Chi ha richiesto la canzone corrente */
    public static volatile String musicCurrentRequester = "";
    /**
     * Set to true when the song-ended handler starts the next queued song, and cleared with the
     * query and requester when the queue is found empty.
     */
    public static volatile boolean musicCurrentlyPlaying = false;
    /** Coda musicale globale — condivisa tra tutti i player.
     *  Ogni voce è [query, requester]. Auto-advance quando SongEndedPacket arriva. */
    public static final ConcurrentLinkedDeque<String[]> serverMusicQueue = new ConcurrentLinkedDeque<>();

    /** Previene il doppio auto-advance: impostato a true dal primo SongEndedPacket,
     *  resettato a false quando inizia una nuova canzone. */
    public static final AtomicBoolean songEndHandled = new AtomicBoolean(false);

    /** Cariche skip disponibili */
    public static volatile int skipCharges = 0;

    /** Istante (ms) fino al quale vale il lockout dopo la fine di un evento */
    public static volatile long postEventLockout = 0;

    /** Stato Squid Game — attivo quando il minigioco è in corso */
    public static volatile boolean squidgameActive = false;
    /**
     * Millisecond deadline on the tickTimeMs clock for the losing penalty, set to five minutes
     * past the current tick time when a player loses.
     */
    private static volatile long squidgamePenaltyExpiry = 0;
    /**
     * Millisecond deadline for the confiscated inventory, set to two minutes past the current tick
     * time on a timeout.
     */
    private static volatile long squidgameFakeInventoryExpiry = 0;
    /** Blocchi di vetro fragile */
    public static final Set<BlockPos> squidgameFragileBlocks = ConcurrentHashMap.newKeySet();
    /** Tutti i blocchi piazzati da squidgame — cleared quando squidPlayers è vuoto */
    public static final Set<BlockPos> squidgameAllBlocks = ConcurrentHashMap.newKeySet();



    // ─── SquidGame state (savedInventory vive in EventPlayerState; qui solo l'inventario confiscato) ───
    private static ItemStack[] squidgameFakeInventory = null;

    // ─── EventPlayerState: architettura unificata per engine multi-player ───
    /** Snapshot dello stato del player prima dell'ingresso in qualsiasi event room. */
    static final class EventPlayerState {
        // Posizione di ritorno
        ResourceKey<Level> returnWorld;
        /**
         * Absolute return coordinates, kept together with returnWorld so the player can be sent
         * back to the exact spot they left.
         */
        double returnX, returnY, returnZ;
        /**
         * The view angles are saved as well as the position, so the player faces the same way on
         * return.
         */
        float returnYaw, returnPitch;
        // Sicurezza: inventario + effetti + fame
        ItemStack[] savedInventory;
        final List<MobEffectInstance> savedEffects = new ArrayList<>();
        /**
         * Defaults match a fresh vanilla player's full food bar, so a snapshot that is never
         * filled in still restores a normal hunger state.
         */
        int    savedFood       = 20;
        /**
         * The default of 5.0 matches vanilla's starting saturation and pairs with savedFood.
         */
        float  savedSaturation = 5.0f;
        // Campi di gioco (usati da più engine, in base all'engine attivo)
        int    score      = 0;
        /**
         * Second score counter for engines that track two values. Its meaning depends on the
         * active engine.
         */
        int    score2     = 0;
        /**
         * Starts at 3. squidgameNextAttempt decrements it, and reaching 0 or below ends the run as
         * a loss.
         */
        int    lives      = 3;  // tentativi rimasti (squidgame)
        /**
         * The tick deadline is kept in game ticks, unlike the millisecond timers below.
         */
        int    endTick    = 0;  // tick di scadenza
        /**
         * Start tick, which pairs with endTick to bound a round in game ticks.
         */
        int    startTick  = 0;  // tick di inizio
        /**
         * The meaning of each phase value is defined by whichever engine uses the state.
         */
        int    phase      = 0;  // sottofase interna
        // Timer ms (cooldown interni al tick, non persistenti)
        long[] msTimers   = new long[4];
        // Strutture di gioco opzionali
        final List<int[]>      rings         = new ArrayList<>();
        /**
         * A concurrent set, so block positions can be added or removed without extra locking.
         */
        final Set<BlockPos>    ownedBlocks   = ConcurrentHashMap.newKeySet();
        /**
         * Index into whatever list of areas the active engine walks through. It starts at the
         * first one.
         */
        int areaIndex  = 0;
        /**
         * Ordered block positions. A List is used instead of a Set because order matters here and
         * repeats are allowed.
         */
        final List<BlockPos> chain         = new ArrayList<>();
        /**
         * Null until the player lands on a first parkour block.
         */
        BlockPos parkourLastBlock = null;                                    // parkour
    }

    /** Giocatori attualmente nello Squid Game. */
    private static final ConcurrentHashMap<UUID, EventPlayerState> squidPlayers = new ConcurrentHashMap<>();

    /**
     * Millisecond timestamp of the current tick. Every expiry and lockout here is computed as an
     * offset from it, so they only advance as it is updated.
     */
    public static volatile long tickTimeMs;
    /**
     * Whether the temporary keepInventory grant is in force. The timeout outcome reads it to
     * decide whether the game rule must be put back.
     */
    private static volatile boolean keepInventoryActive;
    /**
     * Millisecond deadline for keepInventory. The timeout outcome resets it to 0 along with the
     * active flag.
     */
    private static volatile long keepInventoryExpiry;
    /**
     * Marks a grant that is not bound to the expiry. The timeout outcome clears it too.
     */
    private static volatile boolean keepInventoryPersistent;
    /**
     * The keepInventory game rule value from before the grant, written back to the rule when the
     * grant is cancelled.
     */
    private static boolean keepInventoryWasEnabled;

    // ─── Packet Registration ───
    @EventBusSubscriber(modid = "peldalin", bus = EventBusSubscriber.Bus.MOD)
    public static class PacketRegistration {
        /**
         * Runs once on the mod bus while networking is set up. Both payloads must be registered
         * here before either side can send them.
         */
        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // The string passed to the registrar is the protocol version. Client and server
            // register against this same value.
            PayloadRegistrar registrar = event.registrar("1");
            // Server → Client : istruzione play/stop/queue
            registrar.playToClient(MusicSyncPacket.TYPE, MusicSyncPacket.CODEC,
                (packet, ctx) -> {
                    // Network handlers do not run on the game thread, so the audio work is queued
                    // onto the main client thread.
                    ctx.enqueueWork(() -> {
                        // Any action other than the four known strings, including a typo, falls to
                        // the default branch and stops playback.
                        switch (packet.action()) {
                            // The client queue is cleared first, so a direct play replaces
                            // whatever was waiting locally instead of playing after it.
                            case "PLAY"       -> {
                                YouTubeAudioPlayer.clearQueue();
                                YouTubeAudioPlayer.searchAndPlayQuery(packet.query(), packet.requestedBy());
                            }
                            // Used by the server's auto-advance, so each client plays the next
                            // song without clearing its own queue.
                            case "PLAY_NEXT"  -> YouTubeAudioPlayer.playFromQueue(packet.query(), packet.requestedBy());
                            case "QUEUE_ADD"  -> YouTubeAudioPlayer.addToQueue(packet.query(), packet.requestedBy());
                            case "QUEUE_CLEAR"-> YouTubeAudioPlayer.clearQueue();
                            default           -> YouTubeAudioPlayer.stop();
                        }
                    });
                });

            // Client → Server : riproduzione finita — viene gestito solo il PRIMO packet
            // (compareAndSet evita raffiche quando tutti i client mandano il packet)
            registrar.playToServer(SongEndedPacket.TYPE, SongEndedPacket.CODEC,
                (packet, ctx) -> {
                    // Every client sends the signal when its song ends. Only the call that flips
                    // the flag from false to true goes on, so a queue of [A, B] advances to A
                    // once, not once per client.
                    if (songEndHandled.compareAndSet(false, true)) {
                        // The server is reached through the sending player, and the queue work is
                        // handed to the server thread with execute.
                        var srv = ctx.player().getServer();
                        if (srv != null) srv.execute(() -> {
                            // Emptiness is checked and the queue is polled inside the same
                            // server-thread task, so the poll returns an element when the queue is
                            // not empty.
                            if (!serverMusicQueue.isEmpty()) {
                                // Each entry is a two-element array: index 0 is the query and
                                // index 1 is who asked for it.
                                String[] next = serverMusicQueue.poll();
                                musicCurrentQuery     = next[0];
                                musicCurrentRequester = next[1];
                                musicCurrentlyPlaying = true;
                                // Reset per la prossima canzone
                                songEndHandled.set(false);
                                // One packet object is built and sent to every online player, so
                                // all clients start the same song.
                                MusicSyncPacket pkt = new MusicSyncPacket(
                                    "PLAY_NEXT", next[0], next[1]);
                                for (ServerPlayer mp : srv.getPlayerList().getPlayers()) {
                                    PacketDistributor.sendToPlayer(mp, pkt);
                                }
                                LOGGER.info("[YouTube] Auto-advance coda → {}", next[0]);
                            } else {
                                // With the queue empty, the current-song fields are cleared so
                                // that nothing reads as playing.
                                musicCurrentlyPlaying = false;
                                musicCurrentQuery     = "";
                                musicCurrentRequester = "";
                                // songEndHandled rimane true (coda vuota)
                                LOGGER.info("[YouTube] Coda vuota — fine riproduzione");
                            }
                        });
                    }
                });
        }
    }


    /**
     * Handles one fall of a Squid Game player. For example, with lives at 3 the player drops to 2
     * and is respawned at the start. With lives at 1 the count reaches 0 and the run ends as a
     * loss.
     */
    private static void squidgameNextAttempt(net.minecraft.server.MinecraftServer server,
                                              net.minecraft.server.level.ServerPlayer player,
                                              net.minecraft.server.level.ServerLevel world,
                                              EventPlayerState s) {
        // The life is decremented before the check, so the last life is spent by the fall that
        // ends the run.
        s.lives--;
        if (s.lives <= 0) {
            endSquidGame("lose", server, player, world, s); // endSquidGame gestisce il restore
            return;
        }
        // Health is refilled to the current maximum, so damage from the fall does not carry into
        // the next attempt.
        player.setHealth(player.getMaxHealth());
        // The empty relative-movement set makes the coordinates absolute. Yaw and pitch 0 reset
        // the view at the fixed start point.
        player.teleportTo(world, 1.0, 65.0, 0.5, java.util.Set.of(), 0f, 0f);
        // Timings are in ticks: 5 to fade in, 50 to stay, 10 to fade out. They are sent before the
        // title text so they apply to it.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 50, 10));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                net.minecraft.network.chat.Component.literal("§c💥 SEI CADUTO!")));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                net.minecraft.network.chat.Component.literal("§eTentativi rimanenti: §c" + s.lives
                + " §7— I blocchi rotti rimangono!")));
        // The chat message repeats the remaining attempts, so the count is still readable after
        // the title fades.
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "§c[Squid Game] Sei caduto! §eTentativi rimanenti: §c" + s.lives
                + " §e— Ricordati dove sono i blocchi sicuri!"));
    }

    /**
     * Ends the run for one player. It logs the run, strips effects, sets a lockout, restores the
     * snapshot, and cleans the world when no participant is left. It then applies the outcome:
     * "win", "lose" or "timeout". Any other outcome string restores and cleans but changes nothing
     * else.
     */
    private static void endSquidGame(String outcome,
                                      net.minecraft.server.MinecraftServer server,
                                      net.minecraft.server.level.ServerPlayer player,
                                      net.minecraft.server.level.ServerLevel world,
                                      EventPlayerState s) {
        // The snapshot may be null, and in that case 0 remaining attempts are logged.
        int attemptsLeft = (s != null) ? s.lives : 0;
        logEvent("FINE squidgame [" + player.getName().getString() + "]: esito=" + outcome
                + " tentativi_rimasti=" + attemptsLeft);

        // Effects are cleared before the restore, so moving this after it would also wipe anything
        // the restore puts back.
        player.removeAllEffects(); // rimuovi gli effetti prima del restore

        // Starts a lockout of 5000 ms, which is 5 seconds past the current tick time.
        postEventLockout = tickTimeMs + 5000L;

        // Restore player
        restorePlayerFromEvent(player, squidPlayers, server);

        // Cleanup globale quando nessun player rimane
        if (squidPlayers.isEmpty()) {
            // The flag goes off only when no participant remains, so one player finishing does not
            // end the game for the others still playing.
            squidgameActive = false;
            // Pulisci tutti i blocchi piazzati da squidgame nel mondo
            if (world != null) {
                // Every tracked block is set to air with flag 3, which updates neighbours and
                // sends the change to clients. With a null world the sets are still cleared
                // without touching the world.
                for (BlockPos bp : squidgameAllBlocks) {
                    world.setBlock(bp, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
            // Both sets are cleared after the loop, so positions are only forgotten once their
            // blocks have been removed.
            squidgameFragileBlocks.clear();
            squidgameAllBlocks.clear();
        }

        switch (outcome) {

            case "win" -> {
                // 60 * 60 * 1000 = 3,600,000 ms, which is one hour of keepInventory.
                addKeepInventory(60 * 60 * 1000L, server);
                skipCharges += 3;
                // The old bonus is removed first, so winning again keeps a single +20 modifier
                // instead of stacking.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    var bonId = ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_bonus_hearts");
                    attr.removeModifier(bonId);
                    // +20 max health is 10 hearts, matching the "+10♥" shown to players.
                    attr.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        bonId, 20.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
                // Health is filled after the modifier, so it reaches the new, higher maximum.
                player.setHealth(player.getMaxHealth());
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(10, 100, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§a🏆 HAI VINTO!")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§eKeepInv 1h · +3 skip · +10♥ fino alla prossima morte")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§a[Squid Game] §f" + player.getName().getString() + " §eha attraversato tutti i vetri! §aVittoria! 🏆 +3 skip · KeepInv 1h · +10♥")));
            }

            case "lose" -> {
                // The penalty modifier is replaced in the same way, so repeated losses keep it at
                // -4 instead of adding up.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    var penId = ResourceLocation.fromNamespaceAndPath("peldalin", "squidgame_penalty");
                    attr.removeModifier(penId);
                    // -4 max health is 2 hearts, which is the "-2♥" in the messages.
                    attr.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        penId, -4.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                }
                // 300,000 ms is five minutes on the tickTimeMs clock.
                squidgamePenaltyExpiry = tickTimeMs + 300_000L;
                // Health is clamped because lowering the maximum can leave current health above
                // it.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 80, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§c💀 ELIMINATO")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§e-2♥ per 5 minuti")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Squid Game] §f" + player.getName().getString() + " §eè stato eliminato! §c-2♥ per 5 minuti. 💀")));
            }

            // The harshest outcome: the keepInventory grant, all bonus and penalty health
            // modifiers, and half of the skip charges are taken, and the inventory is confiscated.
            case "timeout" -> {
                // Rimuovi keepInventory se attivo
                if (keepInventoryActive) {
                    keepInventoryActive = false; keepInventoryExpiry = 0;
                    keepInventoryPersistent = false;
                    boolean wasEnabled = keepInventoryWasEnabled;
                    // The game rule is set back to its value from before the grant, not forced to
                    // false.
                    server.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY).set(wasEnabled, server);
                }
                // Rimuovi tutti gli effetti e i modificatori di salute degli eventi
                player.removeAllEffects();
                // Every known event modifier id is removed, including those of other minigames and
                // "size_cmd". Removing an id that is not present changes nothing.
                var attr = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
                if (attr != null) {
                    String[] modIds = {
                        "squidgame_penalty","squidgame_bonus_hearts","sumo_penalty",
                        "dropper_penalty","spleef_penalty","dropper_bonus_hearts","spleef_bonus_hearts",
                        "elytra_penalty","minefield_penalty","minefield_bonus",
                        "colorrun_penalty","memory_penalty","size_cmd"
                    };
                    for (String mid : modIds) {
                        attr.removeModifier(ResourceLocation.fromNamespaceAndPath("peldalin", mid));
                    }
                }
                // Removing bonus hearts can lower the maximum, so health is clamped to it.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
                // Integer division rounds down: 5 charges become 2, and 1 becomes 0.
                skipCharges /= 2;
                // The confiscated items are kept in one static field, so a later timeout replaces
                // the earlier stored inventory.
                squidgameFakeInventory = saveAndClearInventory(player);
                // 120,000 ms is the two-minute confiscation announced to players.
                squidgameFakeInventoryExpiry = tickTimeMs + 120_000L;
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 100, 20));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§c🎭 IL FRONT MAN TI PUNISCE")));
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                    net.minecraft.network.chat.Component.literal("§eTutti i bonus rimossi · Inventario confiscato per 2 min")));
                server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§c[Squid Game] §f" + player.getName().getString() + " §eha esaurito il tempo! §cTutti i bonus rimossi · inventario confiscato per 2 minuti! 🎭")));
            }
        }
        // Logged for every outcome string, including ones that matched no case.
        LOGGER.info("[PeldaLin] SquidGame terminato: outcome={}", outcome);
    }

}
