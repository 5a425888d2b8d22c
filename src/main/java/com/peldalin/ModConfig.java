package com.peldalin;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Configurazione Twitch del mod: canale, nick, credenziali dell'app, token OAuth (streamer e bot),
 * meteo, link di aiuto e comandi premio dei sub.
 *
 * Everything lives in one properties file next to the mod's other settings. Every setter writes
 * the whole file at once, so what is on disk always matches the live object that PeldaLin,
 * TwitchIRCClient and the token managers share.
 */
public class ModConfig {

    private static final String DEFAULT_SUB_COMMANDS = "!heal,!gift";

    private final Properties props = new Properties();

    private ModConfig() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("peldalin_config.properties");
    }

    /**
     * Never throws: a missing or unreadable file gives an empty config, which isValid() reports
     * as not set up, so the wizard is shown instead of the mod failing to start.
     */
    public static ModConfig load() {
        ModConfig c = new ModConfig();
        Path path = file();
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                c.props.load(r);
            } catch (Exception e) {
                PeldaLin.LOGGER.error("[PeldaLin] Errore lettura config: {}", e.getMessage());
            }
        }
        return c;
    }

    /**
     * Salva i dati del wizard e restituisce la config aggiornata.
     * Settings the wizard does not ask for (bot, meteo, help URL, sub commands) are kept. Tokens
     * belong to one account and one app: a new nick drops the streamer's, a new client id drops
     * both, so the next initialize() asks Twitch again instead of using a token for the wrong one.
     */
    public static ModConfig saveSetup(String channel, String nick, String clientId, String clientSecret) {
        ModConfig c = load();
        boolean newApp = !clientId.equals(c.get("clientId"));
        if (newApp || !nick.equalsIgnoreCase(c.get("nick"))) c.removeTokens(false);
        if (newApp) c.removeTokens(true);
        c.props.setProperty("channel", channel);
        c.props.setProperty("nick", nick);
        c.props.setProperty("clientId", clientId);
        c.props.setProperty("clientSecret", clientSecret);
        c.save();
        return c;
    }

    /** Senza questi quattro valori non si può né autorizzare né entrare in chat. */
    public boolean isValid() {
        return !getChannel().isEmpty() && !getNick().isEmpty()
            && !getClientId().isEmpty() && !getClientSecret().isEmpty();
    }

    public String getChannel()      { return get("channel"); }
    public String getNick()         { return get("nick"); }
    /** "" when no bot is configured, never null. */
    public String getBotNick()      { return get("botNick"); }
    public boolean hasBotNick()     { return !getBotNick().isEmpty(); }
    public String getClientId()     { return get("clientId"); }
    public String getClientSecret() { return get("clientSecret"); }
    /** "" means no page: !helpmc then answers with the built-in help text. */
    public String getHelpUrl()      { return get("helpUrl"); }
    public String getSubCommands()  { return props.getProperty("subCommands", DEFAULT_SUB_COMMANDS).trim(); }
    public boolean getWeatherSyncFlag() { return Boolean.parseBoolean(get("weatherSync")); }
    public String getWeatherCity()  { return get("weatherCity"); }

    public synchronized void saveWeatherSettings(boolean enabled, String city) {
        props.setProperty("weatherSync", Boolean.toString(enabled));
        props.setProperty("weatherCity", city == null ? "" : city.trim());
        save();
    }

    /** A different bot account needs its own authorization, so its old tokens are dropped. */
    public synchronized void saveBotNick(String botNick) {
        if (!botNick.equalsIgnoreCase(getBotNick())) removeTokens(true);
        props.setProperty("botNick", botNick.trim());
        save();
    }

    public synchronized void clearTokens()    { removeTokens(false); save(); }
    public synchronized void clearBotTokens() { removeTokens(true); save(); }

    public synchronized void clearBotConfig() {
        props.remove("botNick");
        removeTokens(true);
        save();
    }

    // ── Token store used by TwitchTokenManager (bot = the bot account's pair) ──

    public String getAccessToken(boolean bot)  { return get(bot ? "botAccessToken" : "accessToken"); }
    public String getRefreshToken(boolean bot) { return get(bot ? "botRefreshToken" : "refreshToken"); }

    public synchronized void saveTokens(boolean bot, String access, String refresh) {
        props.setProperty(bot ? "botAccessToken" : "accessToken", access);
        props.setProperty(bot ? "botRefreshToken" : "refreshToken", refresh);
        save();
    }

    private String get(String key) {
        return props.getProperty(key, "").trim();
    }

    private void removeTokens(boolean bot) {
        props.remove(bot ? "botAccessToken" : "accessToken");
        props.remove(bot ? "botRefreshToken" : "refreshToken");
    }

    /**
     * The keys the user may edit by hand (helpUrl, subCommands) are always written, so they can
     * be found in the file even when still at their defaults.
     */
    private void save() {
        props.putIfAbsent("helpUrl", "");
        props.putIfAbsent("subCommands", DEFAULT_SUB_COMMANDS);
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                props.store(w, "PeldaLin - configurazione Twitch (contiene i token: non condividere questo file)");
            }
        } catch (Exception e) {
            PeldaLin.LOGGER.error("[PeldaLin] Errore salvataggio config: {}", e.getMessage());
        }
    }
}
