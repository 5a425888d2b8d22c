// Stand-in for the game's class (Minecraft 1.21.1): English texts of the vanilla translation keys the stand-in's screens use.
package net.minecraft.client.resources.language;

import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class I18n {
    /**
     * Only these keys are known, and only in English; the game's I18n reads every key from the
     * selected language, so any other vanilla key comes back here as the key itself instead of its
     * text.
     */
    private static final Map<String, String> VANILLA = Map.ofEntries(
            Map.entry("narrator.screen.title", "Title Screen"), Map.entry("menu.singleplayer", "Singleplayer"),
            Map.entry("menu.multiplayer", "Multiplayer"), Map.entry("menu.online", "Minecraft Realms"),
            Map.entry("menu.options", "Options..."), Map.entry("menu.quit", "Quit Game"),
            Map.entry("menu.game", "Game Menu"), Map.entry("menu.paused", "Game Paused"),
            Map.entry("menu.returnToGame", "Back to Game"), Map.entry("gui.advancements", "Advancements"),
            Map.entry("gui.stats", "Statistics"), Map.entry("menu.sendFeedback", "Give Feedback"),
            Map.entry("menu.reportBugs", "Report Bugs"), Map.entry("menu.shareToLan", "Open to LAN"),
            Map.entry("menu.returnToMenu", "Save and Quit to Title"), Map.entry("gui.done", "Done"),
            Map.entry("options.title", "Options"), Map.entry("options.skinCustomisation", "Skin Customization..."),
            Map.entry("options.sounds", "Music & Sounds..."), Map.entry("options.video", "Video Settings..."),
            Map.entry("options.controls", "Controls..."), Map.entry("options.language", "Language..."),
            Map.entry("options.chat", "Chat Settings..."), Map.entry("options.resourcepack", "Resource Packs..."),
            Map.entry("options.accessibility", "Accessibility Settings..."),
            Map.entry("options.telemetry", "Telemetry Data..."),
            Map.entry("options.credits_and_attribution", "Credits & Attribution..."),
            Map.entry("options.sounds.title", "Music & Sound Options"),
            Map.entry("soundCategory.master", "Master Volume"), Map.entry("soundCategory.music", "Music"),
            Map.entry("soundCategory.record", "Jukebox/Note Blocks"), Map.entry("soundCategory.weather", "Weather"),
            Map.entry("soundCategory.block", "Blocks"), Map.entry("soundCategory.hostile", "Hostile Creatures"),
            Map.entry("soundCategory.neutral", "Friendly Creatures"), Map.entry("soundCategory.player", "Players"),
            Map.entry("soundCategory.ambient", "Ambient/Environment"), Map.entry("soundCategory.voice", "Voice/Speech"),
            Map.entry("credits_and_attribution.screen.title", "Credits and Attribution"),
            Map.entry("credits_and_attribution.button.credits", "Credits"),
            Map.entry("credits_and_attribution.button.attribution", "Attribution"),
            Map.entry("credits_and_attribution.button.licenses", "Licenses"),
            Map.entry("container.crafting", "Crafting"), Map.entry("container.inventory", "Inventory"));

    /** The English text of a vanilla key; an unknown key shows itself. */
    public static String get(String key) { return VANILLA.getOrDefault(key, key); }

    /**
     * Stand-in helper: a translatable component of a vanilla key, so a listener still finds the key
     * in its contents, shown in English unless the mod's lang file has the key.
     */
    public static MutableComponent vanilla(String key) { return Component.translatableWithFallback(key, get(key)); }
}
