/*
 * Collects in-game effect requests into static, thread-safe queues and answers status questions
 * about the timed event cycle. Each schedule method takes a requesting username, and for a few
 * effects extra values. Some methods log the request and queue a chat line in pendingMessages.
 * Every method then appends the request to the queue for its effect, so a caller on any thread can
 * submit work without touching game state. Minigame schedulers first read the shared active flags
 * and silently drop the request when a conflicting game is running. getNextEventStatus and
 * triggerChaosMode read and write the shared tick, timer and chaos fields, so their results are
 * only as current as those fields.
 */
package com.peldalin;
import com.mojang.logging.LogUtils;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The mod id given here is the one NeoForge uses to find and construct this class. The class keeps
 * no instance state, since everything it exposes is static.
 */
@Mod("peldalin")
public class PeldaLin {

    /**
     * Shared logger. Only the first few schedule methods write to it, so most requests leave no
     * log line at all.
     */
    public static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    // Coda messaggi da inviare ai player
    private static final ConcurrentLinkedQueue<String> pendingMessages = new ConcurrentLinkedQueue<>();
    // Coda mob spawn pendenti (count, username)
    private static final ConcurrentLinkedQueue<Object[]> pendingMobSpawn = new ConcurrentLinkedQueue<>();
    // Coda time change pendenti (time, username, label)
    private static final ConcurrentLinkedQueue<Object[]> pendingTime = new ConcurrentLinkedQueue<>();
    // Coda gift pendenti
    private static final ConcurrentLinkedQueue<String>   pendingGift       = new ConcurrentLinkedQueue<>();
    /**
     * Like the gift queue, these hold only the username, one entry per request. The same user
     * asking twice gives two entries. ConcurrentLinkedQueue is unbounded and non-blocking, so add
     * never waits and never fails for lack of capacity.
     */
    private static final ConcurrentLinkedQueue<String>   pendingSetHP      = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingSteal      = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingVision     = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingTP         = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingFly        = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingShuffle    = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingEnchant    = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingLightning  = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingFire       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingHungry     = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingLevitate   = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingWeb        = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingItemDamage = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingAnvil      = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingLava       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingCreeper    = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingHeal       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingFeed       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingWeather    = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingDisco      = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingFastTime   = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingCurse      = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingNausea     = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingWeakness   = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingDrop       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingKnockback       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingSpeed           = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingBaby            = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingGlowing         = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingMiningFat       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingInvisible       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingFillSlots       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingTntRain         = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingAnvilRain       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingSandTrap        = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingExplode         = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingHorse           = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingSlimeArmy       = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String>   pendingApocalypse      = new ConcurrentLinkedQueue<>();

    // Schedula uno spawn di mob
    public static void scheduleMobSpawn(int count, String username) {
        // Steps run in a fixed order: log, chat announcement, then the spawn request, so the
        // message is queued before the spawn it describes. The count is boxed as an Integer at
        // index 0 of the Object[], with the username at index 1. It is not range-checked, so zero
        // or negative values pass through unchanged.
        LOGGER.info("[PeldaLin] {} ha spawnato {} mob!", username, count);
        // The text uses § formatting codes to colour the prefix, name, count and wording
        // separately. The username and count are concatenated as given, with no escaping or
        // trimming.
        pendingMessages.add("\u00a7d[Twitch] \u00a7f" + username + " \u00a7eha spawnato \u00a7c" + count + " \u00a7emob casuali! \ud83d\udc7e");
        pendingMobSpawn.add(new Object[]{count, username});
    }

    // Schedula un cambio orario
    public static void scheduleSetTime(long time, String username, String label) {
        // Same log, announce, enqueue order as scheduleMobSpawn. The label is only shown to
        // players. The time travels as a boxed Long at index 0, the username at 1 and the label at
        // 2, so whoever reads the array must cast the elements in that order.
        LOGGER.info("[PeldaLin] {} ha impostato il tempo: {}", username, label);
        pendingMessages.add("\u00a7d[Twitch] \u00a7f" + username + " \u00a7eha impostato: \u00a7b" + label + "\u00a7e!");
        pendingTime.add(new Object[]{time, username, label});
    }

    // Schedula un regalo
    public static void scheduleGift(String username) {
        // Unlike the two methods above, this one queues no chat line. The only traces are a log
        // entry and the username in pendingGift.
        LOGGER.info("[PeldaLin] {} gift!", username);
        pendingGift.add(username);
    }

    /**
     * Logs, then queues the bare username. The result is handled the same way as gift, steal,
     * vision and TP, with no extra arguments.
     */
    public static void scheduleSetHP(String username) {
        LOGGER.info("[PeldaLin] {} setHP!", username);
        pendingSetHP.add(username);
    }

    public static void scheduleSteal(String username) {
        LOGGER.info("[PeldaLin] {} steal!", username);
        pendingSteal.add(username);
    }

    public static void scheduleVision(String username) {
        LOGGER.info("[PeldaLin] {} vision!", username);
        pendingVision.add(username);
    }

    public static void scheduleTP(String username) {
        LOGGER.info("[PeldaLin] {} TP!", username);
        pendingTP.add(username);
    }

    /**
     * From here on the schedule methods neither log nor announce; each just appends the name to
     * its own queue. A null username would make ConcurrentLinkedQueue.add throw
     * NullPointerException, and this holds for every queue in the class.
     */
    public static void scheduleFly(String username) { pendingFly.add(username); }
    public static void scheduleShuffle(String username) { pendingShuffle.add(username); }
    public static void scheduleEnchant(String username) { pendingEnchant.add(username); }
    public static void scheduleLightning(String username) { pendingLightning.add(username); }
    public static void scheduleFire(String username) { pendingFire.add(username); }
    public static void scheduleHungry(String username) { pendingHungry.add(username); }
    public static void scheduleLevitate(String username) { pendingLevitate.add(username); }
    public static void scheduleWeb(String username) { pendingWeb.add(username); }
    public static void scheduleItemDamage(String username) { pendingItemDamage.add(username); }
    public static void scheduleAnvil(String username) { pendingAnvil.add(username); }
    public static void scheduleLava(String username) { pendingLava.add(username); }
    public static void scheduleCreeper(String username) { pendingCreeper.add(username); }
    public static void scheduleHeal(String username) { pendingHeal.add(username); }
    public static void scheduleFeed(String username) { pendingFeed.add(username); }
    public static void scheduleWeather(String username) { pendingWeather.add(username); }
    public static void scheduleDisco(String username) { pendingDisco.add(username); }
    public static void scheduleFastTime(String username) { pendingFastTime.add(username); }
    public static void scheduleCurse(String username) { pendingCurse.add(username); }
    public static void scheduleNausea(String username) { pendingNausea.add(username); }
    public static void scheduleWeakness(String username) { pendingWeakness.add(username); }
    public static void scheduleDrop(String username) { pendingDrop.add(username); }
    public static void scheduleKnockback(String username) { pendingKnockback.add(username); }
    public static void scheduleSpeed(String username) { pendingSpeed.add(username); }
    public static void scheduleBaby(String username) { pendingBaby.add(username); }
    public static void scheduleGlowing(String username) { pendingGlowing.add(username); }
    public static void scheduleMiningFatigue(String username) { pendingMiningFat.add(username); }
    public static void scheduleInvisible(String username) { pendingInvisible.add(username); }
    public static void scheduleFillSlots(String username) { pendingFillSlots.add(username); }
    public static void scheduleTntRain(String username) { pendingTntRain.add(username); }
    public static void scheduleAnvilRain(String username) { pendingAnvilRain.add(username); }
    public static void scheduleSandTrap(String username) { pendingSandTrap.add(username); }
    public static void scheduleExplode(String username) { pendingExplode.add(username); }
    public static void scheduleHorse(String username) { pendingHorse.add(username); }
    public static void scheduleSlimeArmy(String username) { pendingSlimeArmy.add(username); }
    public static void scheduleApocalypse(String username) { pendingApocalypse.add(username); }
    public static void scheduleArrowRain(String username) { pendingArrowRain.add(username); }
    public static void scheduleBatArmy(String username) { pendingBatArmy.add(username); }
    public static void schedulePhantom(String username) { pendingPhantom.add(username); }
    public static void scheduleWarden(String username) { pendingWarden.add(username); }
    public static void scheduleFirework(String username) { pendingFirework.add(username); }
    public static void scheduleArmorStrip(String username) { pendingArmorStrip.add(username); }
    public static void scheduleXray(String username) { pendingXray.add(username); }
    public static void scheduleDigDown(String username) { pendingDigDown.add(username); }
    public static void schedulePotionShower(String username) { pendingPotionShower.add(username); }
    public static void scheduleLaunch(String username) { pendingLaunch.add(username); }
    public static void scheduleSwapDim(String username) { pendingSwapDim.add(username); }
    public static void scheduleLootDrop(String username) { pendingLootDrop.add(username); }
    public static void scheduleInvert(String username) { pendingInvert.add(username); }
    public static void scheduleHotswap(String username) { pendingHotswap.add(username); }
    public static void scheduleUnenchant(String username) { pendingUnenchant.add(username); }
    public static void scheduleDurabilityZero(String username) { pendingDurabilityZero.add(username); }
    public static void scheduleTotem(String username) { pendingTotem.add(username); }
    public static void scheduleLightningStorm(String username) { pendingLightningStorm.add(username); }
    public static void scheduleHero(String username) { pendingHero.add(username); }

    public static void scheduleFloorIsLava(String username) { pendingFloorIsLava.add(username); }
    public static void scheduleKeepMoving(String username) { pendingKeepMoving.add(username); }
    public static void scheduleKeepInventory(String username) { pendingKeepInventory.add(username); }
    public static void scheduleDrunk(String username) { pendingDrunk.add(username); }
    public static void scheduleHotPotato(String username) { pendingHotPotato.add(username); }
    public static void scheduleBouncy(String username) { pendingBouncy.add(username); }
    public static void scheduleCloneArmy(String username) { pendingCloneArmy.add(username); }
    public static void scheduleReverseHeal(String username) { pendingReverseHeal.add(username); }
    public static void scheduleScare(String username) { pendingScare.add(username); }
    public static void scheduleLottery(String username) { pendingLottery.add(username); }
    public static void scheduleRussianRoulette(String username) { pendingRussianRoulette.add(username); }
    public static void scheduleShrineCommand(String username) { pendingShrine.add(username); }
    public static void scheduleRepair(String username) { pendingRepair.add(username); }
    public static void scheduleWolf(String username) { pendingWolf.add(username); }
    public static void scheduleVip(String username) { pendingVip.add(username); }
    public static void scheduleConfusion(String username) { pendingConfusion.add(username); }
    public static void scheduleInvertHealth(String username) { pendingInvertHealth.add(username); }

    public static void scheduleCameraman(String username) { pendingCameraman.add(username); }
    public static void scheduleTimeTrial(String username) { pendingTimeTrial.add(username); }
    public static void schedulePrison(String username) { pendingPrison.add(username); }
    public static void scheduleOverheal(String username) { pendingOverheal.add(username); }
    public static void scheduleHaste(String username) { pendingHaste.add(username); }
    public static void schedulePotion(String username) { pendingPotion.add(username); }
    public static void scheduleFeast(String username) { pendingFeast.add(username); }
    /**
     * Pacman requests are dropped, not queued, while pacmanActive is set. The flag is read only at
     * this moment, so a request that arrived before the flag turned on stays in the queue.
     */
    public static void schedulePacman(String username) { if (!pacmanActive) pendingPacman.add(username); }
    /**
     * A time bomb is queued only when activeTimeBombs is empty. Otherwise the call does nothing
     * and gives no signal to the caller.
     */
    public static void scheduleTimebomb(String username) { if (activeTimeBombs.isEmpty()) pendingTimebomb.add(username); }
    public static void scheduleFreeze(String username) { pendingFreeze.add(username); }
    public static void scheduleSize(String username) { pendingSize.add(username); }
    public static void schedulePossessed(String username) { pendingPossessed.add(username); }
    public static void scheduleDoubleOrNothing(String username) { pendingDoubleOrNothing.add(username); }
    public static void scheduleGolem(String username) { pendingGolem.add(username); }
    public static void scheduleEscort(String username) { pendingEscort.add(username); }
    public static void scheduleUpgrade(String username) { pendingUpgrade.add(username); }
    public static void scheduleDowngrade(String username) { pendingDowngrade.add(username); }

    /**
     * The parameter is named gifter in this group, but the value is queued exactly as username is
     * everywhere else.
     */
    public static void scheduleChestHunt(String gifter) { pendingChestHunt.add(gifter); }
    public static void scheduleDizzy(String gifter) { pendingDizzy.add(gifter); }

    public static void scheduleMaze(String gifter) { pendingMaze.add(gifter); }

    public static void scheduleMagnet(String gifter) { pendingMagnet.add(gifter); }
    public static void scheduleBossEvent(String gifter) { pendingBossEvent.add(gifter); }

    public static void scheduleBlackHole(String gifter) { pendingBlackHole.add(gifter); }
    public static void scheduleRouletteFate(String gifter) { pendingRouletteFate.add(gifter); }
    public static void scheduleMeteor(String gifter) { pendingMeteor.add(gifter); }

    public static void scheduleTreasure(String username) { pendingTreasure.add(username); }
    public static void scheduleFollow(String username) { pendingFollow.add(username); }

    public static void scheduleParkour(String username) {
        // Parkour checks only its own flag. Every later minigame scheduler from sumo through simon
        // also checks parkourActive, so a running parkour blocks all of them.
        if (!parkourActive) pendingParkour.add(username);
    }

    public static void scheduleParkourFF(String username) {
        // There is no active-flag check here, unlike scheduleParkour, so this request is queued
        // even while parkour is running.
        pendingParkourFF.add(username);
    }

    public static void scheduleSumo(String username) {
        // Example: with parkourActive true and sumoActive false, the negated test is false and the
        // request is discarded. The caller gets no return value either way.
        if (!sumoActive && !parkourActive) pendingSumo.add(username);
    }

    public static void scheduleDropper(String username) {
        // Dropper adds its own flag to the sumo checks, so sumo, parkour or another dropper each
        // block it.
        if (!dropperActive && !sumoActive && !parkourActive) pendingDropper.add(username);
    }

    public static void scheduleSpleef(String username) {
        // Spleef is blocked by spleef, dropper, sumo or parkour being active.
        if (!spleefActive && !dropperActive && !sumoActive && !parkourActive) pendingSpleef.add(username);
    }

    public static void scheduleImpostor(String username) {
        // Impostor checks only its own flag, so it can be queued while parkour, sumo or any other
        // minigame runs.
        if (!impostorActive) pendingImpostor.add(username);
    }

    public static void scheduleElytra(String username) {
        if (!elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingElytra.add(username);
    }


    public static void scheduleMinefield(String username) {
        // Minefield checks the elytra chain but not colorRunActive or memoryActive, so it can be
        // queued while either of those runs.
        if (!minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingMinefield.add(username);
    }

    /**
     * Color run checks the elytra chain but not minefieldActive, squidgameActive or simonActive.
     */
    public static void scheduleColorRun(String username) {
        if (!colorRunActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingColorRun.add(username);
    }

    public static void scheduleMemory(String username) {
        // Memory includes colorRunActive on top of the color-run checks, but not minefieldActive.
        if (!memoryActive && !colorRunActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingMemory.add(username);
    }

    public static void scheduleSquidgame(String username) {
        // Squid game includes minefieldActive but not colorRunActive or memoryActive.
        if (!squidgameActive && !minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingSquidgame.add(username);
    }

    public static void scheduleSimon(String username) {
        // Simon is the strictest of the chain. It is blocked by squid game, minefield, elytra,
        // spleef, dropper, sumo or parkour as well as its own flag.
        if (!simonActive && !squidgameActive && !minefieldActive && !elytraActive && !spleefActive && !dropperActive && !sumoActive && !parkourActive)
            pendingSimon.add(username);
    }

    public static void scheduleLabyrinth(String username) {
        // Labyrinth checks only its own flag, as does dodgeball below.
        if (!labyrinthActive) pendingLabyrinth.add(username);
    }

    public static void scheduleDodgeball(String username) {
        if (!dodgeballActive) pendingDodgeball.add(username);
    }


    /** Restituisce un messaggio human-readable sullo stato del prossimo evento automatico. */
    public static String getNextEventStatus() {
        // Se c'è un evento in corso, niente timer — mostra quello già attivo
        String activeEvent = null;
        // The flags are tested in this fixed order and the first one set wins. For example, with
        // both sumo and spleef active, the reply names only SUMO.
        if      (parkourActive    )             activeEvent = "\uD83C\uDFC3 PARKOUR";
        else if (sumoActive       )             activeEvent = "\uD83E\uDD4A SUMO";
        else if (dropperActive    )             activeEvent = "\uD83C\uDFAF DROPPER";
        else if (spleefActive     )             activeEvent = "\u2744 SPLEEF";
        else if (elytraActive     )             activeEvent = "\u2708 ELYTRA";
        else if (minefieldActive  )             activeEvent = "\uD83D\uDCA3 MINEFIELD";
        else if (squidgameActive  )             activeEvent = "\uD83C\uDFAD SQUID GAME";
        else if (simonActive      )             activeEvent = "\uD83C\uDFAD SIMON SAYS";
        else if (colorRunActive   )             activeEvent = "\uD83C\uDFA8 COLOR RUN";
        else if (memoryActive     )             activeEvent = "\uD83E\uDDE0 MEMORY";
        else if (labyrinthActive  )             activeEvent = "\uD83D\uDDFA LABYRINTH";
        else if (dodgeballActive  )             activeEvent = "\uD83C\uDFAF DODGEBALL";
        else if (fallingObjActive )             activeEvent = "\u2B07 FALLING OBJECTS";
        else if (snipeActive      )             activeEvent = "\uD83C\uDFAF SNIPE";
        else if (impostorActive   )             activeEvent = "\uD83D\uDD75 IMPOSTOR";

        // An active event short-circuits everything below, so no countdown is shown while any
        // listed flag is set.
        if (activeEvent != null)
            return "C'\u00e8 un evento in corso: " + activeEvent + "!";

        // Zero is taken to mean the timer has not started yet. A scheduled tick that really was 0
        // would give the same reply.
        if (autoEventNextTick == 0)
            return "Il timer degli eventi non \u00e8 ancora partito \u2014 riprova tra poco!";

        // Both values are server ticks. A zero or negative difference means the event is due or
        // overdue, and the reply says it is about to start.
        int ticksLeft = autoEventNextTick - currentServerTick;
        if (ticksLeft <= 0)
            return "Il prossimo evento sta per iniziare! \uD83C\uDF89";

        // Minecraft runs 20 ticks per second, and the integer division truncates. Example: 2450
        // ticks left gives 122 seconds, which is 2 minutes and 2 seconds.
        long secondsLeft = ticksLeft / 20L;
        long minutes     = secondsLeft / 60L;
        long seconds     = secondsLeft % 60L;

        // Con l'ultimo avviso si svela il tipo
        if (autoEventWarn1 && autoEventChosen != null) {
            // Once autoEventWarn1 is set and a type has been chosen, the reply names the event. It
            // uses only the seconds remainder and leaves the minutes out of the text.
            String displayName = autoEventDisplayName(autoEventChosen);
            return "\u23f3 Tra " + seconds + " secondi inizia: " + displayName + "! Preparati! \uD83C\uDFAE";
        }
        // Primo avviso: senza rivelare il tipo
        if (autoEventWarn5) {
            // This check runs after the last-warning case, so the type stays hidden until
            // autoEventWarn1 applies. Example: a minutes value of 1 gives "minuto", and any other
            // count, including 0, gives "minuti".
            return "\u23f3 Tra circa " + minutes + " minut" + (minutes == 1 ? "o" : "i") + " c'\u00e8 un evento a sorpresa! \uD83C\uDFB2";
        }
        // Timer normale
        if (minutes == 0)
            return "\u23f3 Il prossimo evento \u00e8 tra " + seconds + " secondi!";
        // Exact whole minutes drop the seconds clause. Example: 2400 ticks gives 120 seconds, so
        // minutes is 2 and seconds is 0.
        if (seconds == 0)
            return "\u23f3 Il prossimo evento \u00e8 tra " + minutes + " minut" + (minutes == 1 ? "o" : "i") + "!";
        // General case with both parts. Example: 2450 ticks reads as 2 minutes and 2 seconds.
        return "\u23f3 Il prossimo evento \u00e8 tra " + minutes + " minut" + (minutes == 1 ? "o" : "i") + " e " + seconds + " secondi!";
    }

    /** Avvia Chaos Mode per 5 minuti. Se già attiva non fa nulla. */
    public static void triggerChaosMode(String source) {
        // While the current time is still before the stored expiry, the call returns without
        // extending the window. Repeated triggers therefore never stack or prolong chaos mode.
        if (tickTimeMs < chaosModeExpiry) {
            return; // già attivo, il timer scade da solo
        }
        // Five minutes is 300000 ms added to tickTimeMs, so the expiry is on the same clock as
        // tickTimeMs.
        chaosModeExpiry = tickTimeMs + 5L * 60L * 1000L;
        // This method only sets pendingChaosStart, marking start-up work for this activation as
        // outstanding. The source string is used only in the log line below.
        pendingChaosStart = true;
        LOGGER.info("[PeldaLin] Chaos Mode attivata: {}", source);
    }

}
