/*
 * Draws a 360 by 300 panel centred on screen whose widgets and text switch on
 * SpotifyManager.isAuthenticated(): before linking it collects a client ID and secret and starts
 * OAuth, after linking it shows the current song, the YouTube audio state with volume buttons, and
 * a disconnect button. init builds widgets for whichever state holds when it runs, while render
 * re-checks the state every frame, so handlers that change the state call rebuildButtons to bring
 * the widgets in line. statusMessage and statusColor are written by handlers and OAuth callbacks,
 * read by render, and survive rebuilds because init never resets them.
 */
package com.peldalin;

import java.net.URI;
import java.nio.file.Files;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Spotify Jukebox — Schermata di configurazione.
 *
 * - Senza autenticazione: campi Client ID / Client Secret e avvio dell'OAuth.
 * - Da autenticato: brano corrente, stato e volume dell'audio YouTube, disconnessione.
 */
@OnlyIn(Dist.CLIENT)
public class SpotifySetupScreen extends Screen {

    /**
     * Panel size; init and render both centre it with (screen size - W) / 2, e.g. a 480-wide
     * screen gives lx = 60, while a screen narrower than 360 makes lx negative.
     */
    private static final int W = 360;
    private static final int H = 300;

    private EditBox clientIdField;
    private EditBox clientSecretField;
    private String  statusMessage = "";
    private int     statusColor   = 0xFFAAAAAA;
    /**
     * Set by startOAuth and cleared by either callback; it only controls the waiting line in the
     * setup view.
     */
    private boolean oauthInProgress = false;

    public SpotifySetupScreen() {
        super(Component.literal("Spotify Jukebox — Setup"));
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty: render calls it first, and Screen.render at the end of render also runs
     * renderBackground before the widgets, so a real background would paint over the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        // These offsets must match the ones in render, or widgets drift away from the drawn panel.
        int lx = (this.width  - W) / 2;
        int ty = (this.height - H) / 2;

        if (SpotifyManager.isAuthenticated()) {
            // ── Vista: autenticato ─────────────────────────────────────
            // Volume +/- (solo se yt-dlp/ffmpeg sono configurati)
            if (YouTubeAudioPlayer.isEnabled()) {
                // With W = 360 the two buttons sit at lx + 120 and lx + 220, either side of the
                // volume text that render centres at ty + 160.
                int volY = ty + 152;
                // Each press passes the current volume minus 0.1 to setVolume, e.g. 0.5 becomes
                // 0.4; this code does no clamping of its own.
                addRenderableWidget(Button.builder(Component.literal("▼"),
                        btn -> YouTubeAudioPlayer.setVolume(YouTubeAudioPlayer.getVolume() - 0.1f))
                        .bounds(lx + W/2 - 60, volY, 20, 16).build());
                addRenderableWidget(Button.builder(Component.literal("▲"),
                        btn -> YouTubeAudioPlayer.setVolume(YouTubeAudioPlayer.getVolume() + 0.1f))
                        .bounds(lx + W/2 + 40, volY, 20, 16).build());
            }

            // Pulsante configurazione yt-dlp / ffmpeg
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.yt_config"),
                    btn -> minecraft.setScreen(new YouTubeAudioSetupScreen(this))
            ).bounds(lx + W/2 - 70, ty + 120, 140, 16).build());

            // Disconnetti
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.disconnect"),
                    btn -> {
                        // Ferma l'audio locale
                        YouTubeAudioPlayer.stop();
                        // Azzera e cancella le credenziali salvate
                        SpotifyManager.setCredentials("", "");
                        // A failed delete is ignored, so the disconnect still finishes and the
                        // view is rebuilt.
                        try {
                            Files.deleteIfExists(SpotifyManager.configPath());
                        } catch (Exception ignored) {}
                        statusMessage = Component.translatable("spotify.peldalin.status_disconnected").getString();
                        statusColor   = 0xFFFF5555;
                        // Rebuild so the widgets follow what isAuthenticated returns after the
                        // credentials are cleared.
                        rebuildButtons();
                    }
            ).bounds(lx + W/2 - 90, ty + H - 52, 180, 20).build());

            // Chiudi
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.close"), btn -> onClose()
            ).bounds(lx + W/2 - 40, ty + H - 28, 80, 20).build());

        } else {
            // ── Vista: setup iniziale ──────────────────────────────────
            // Client ID field
            int fieldW = W - 40;
            int fieldX = lx + 20;
            clientIdField = new EditBox(font, fieldX, ty + 88, fieldW, 18,
                    Component.literal("Client ID"));
            // The limit is set before setValue because EditBox cuts values to its maximum length,
            // which defaults to 32; saved credentials up to 100 characters are kept whole.
            clientIdField.setMaxLength(100);
            clientIdField.setHint(Component.translatable("spotify.peldalin.hint_id"));
            clientIdField.setValue(SpotifyManager.getClientId());
            addRenderableWidget(clientIdField);

            // Client Secret field
            clientSecretField = new EditBox(font, fieldX, ty + 120, fieldW, 18,
                    Component.literal("Client Secret"));
            clientSecretField.setMaxLength(100);
            clientSecretField.setHint(Component.translatable("spotify.peldalin.hint_secret"));
            clientSecretField.setValue(SpotifyManager.getClientSecret());
            addRenderableWidget(clientSecretField);

            // Bottone "Autorizza"
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.authorize"),
                    btn -> startOAuth()
            ).bounds(lx + W/2 - 100, ty + 148, 200, 20).build());

            // Link per aprire developer.spotify.com
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.how_to"),
                    btn -> Util.getPlatform().openUri(
                            URI.create("https://developer.spotify.com/dashboard"))
            ).bounds(lx + W/2 - 100, ty + 172, 200, 16).build());

            // Chiudi
            addRenderableWidget(Button.builder(
                    Component.translatable("spotify.peldalin.close"), btn -> onClose()
            ).bounds(lx + W/2 - 40, ty + H - 20, 80, 16).build());
        }
    }

    /**
     * clearWidgets comes first, otherwise init would add a second set of buttons and fields on top
     * of the old ones.
     */
    private void rebuildButtons() {
        clearWidgets();
        init();
    }

    private void startOAuth() {
        // The fields exist only after init has built the setup view; without them there is nothing
        // to read.
        if (clientIdField == null) return;
        String id     = clientIdField.getValue().trim();
        String secret = clientSecretField.getValue().trim();

        // Values are trimmed first, so input of only spaces counts as empty; in that case nothing
        // is saved and OAuth does not start.
        if (id.isEmpty() || secret.isEmpty()) {
            statusMessage = Component.translatable("spotify.peldalin.status_need_creds").getString();
            statusColor   = 0xFFFF5555;
            return;
        }

        // The trimmed credentials are stored before the OAuth request is started.
        SpotifyManager.setCredentials(id, secret);
        oauthInProgress = true;
        statusMessage   = Component.translatable("spotify.peldalin.status_browser").getString();
        statusColor     = 0xFFFFCC44;

        // Le callback riportano gli aggiornamenti sul thread del client tramite execute()
        SpotifyManager.startOAuth(
            // onSuccess
            () -> Minecraft.getInstance().execute(() -> {
                // On success the view switches to the authenticated layout through rebuildButtons.
                oauthInProgress = false;
                statusMessage   = Component.translatable("spotify.peldalin.status_linked").getString();
                statusColor     = 0xFF55FF55;
                rebuildButtons();
            }),
            // onError
            error -> Minecraft.getInstance().execute(() -> {
                // On error the widgets stay as they are, so the typed ID and secret remain for
                // another try.
                oauthInProgress = false;
                statusMessage   = Component.translatable("spotify.peldalin.status_error", error).getString();
                statusColor     = 0xFFFF5555;
            })
        );
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);

        int lx = (this.width  - W) / 2;
        int ty = (this.height - H) / 2;

        // Sfondo e bordo principale
        g.fill(lx, ty, lx + W, ty + H, 0xFF1A1A1A);
        // Two-pixel green strips along the top and bottom edges; drawBorder then traces a
        // one-pixel frame one pixel inside the panel.
        g.fill(lx, ty, lx + W, ty + 2, 0xFF1DB954); // Barra verde Spotify in cima
        g.fill(lx, ty + H - 2, lx + W, ty + H, 0xFF1DB954);
        drawBorder(g, lx + 1, ty + 1, W - 2, H - 2, 0xFF2A2A2A);

        // Intestazione
        g.fill(lx + 1, ty + 1, lx + W - 1, ty + 36, 0xFF111111);
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.title"),
                this.width / 2, ty + 8, 0xFF1DB954);
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.subtitle"),
                this.width / 2, ty + 22, 0xFF888888);

        // The view is chosen each frame, so if authentication changes without a rebuild, the text
        // can show one state while the widgets belong to the other.
        if (SpotifyManager.isAuthenticated()) {
            renderAuthenticatedView(g, lx, ty);
        } else {
            renderSetupView(g, lx, ty);
        }

        // Messaggio di stato
        if (!statusMessage.isEmpty()) {
            g.drawCenteredString(font, statusMessage, this.width / 2, ty + H - 72, statusColor);
        }

        super.render(g, mx, my, pt);
    }

    private void renderAuthenticatedView(GuiGraphics g, int lx, int ty) {
        // Badge connesso
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.linked"),
                this.width / 2, ty + 48, 0xFF55FF55);

        // Riquadro song in riproduzione
        g.fill(lx + 20, ty + 65, lx + W - 20, ty + 110, 0xFF222222);
        drawBorder(g, lx + 20, ty + 65, W - 40, 45, 0xFF333333);

        // Reads SpotifyManager's public fields directly each frame; an empty song shows the
        // placeholder instead of song and artist.
        if (SpotifyManager.currentSong.isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable("spotify.peldalin.no_song"),
                    this.width / 2, ty + 84, 0xFF666666);
        } else {
            // §a and §7 are Minecraft colour codes, green for playing and grey for paused,
            // overriding the base colour passed to drawCenteredString.
            String prefix = SpotifyManager.isPlaying ? "§a♪" : "§7⏸";
            g.drawCenteredString(font,
                    prefix + " §e" + SpotifyManager.currentSong,
                    this.width / 2, ty + 74, 0xFFFFCC44);
            g.drawCenteredString(font,
                    "§7" + SpotifyManager.currentArtist,
                    this.width / 2, ty + 88, 0xFFAAAAAA);
        }

        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.updating"),
                this.width / 2, ty + 120, 0xFF555555);

        // Stato YouTube audio
        if (YouTubeAudioPlayer.isEnabled()) {
            Component ytStatus = Component.translatable(YouTubeAudioPlayer.isPlaying()
                ? "spotify.peldalin.yt_active"
                : "spotify.peldalin.yt_ready");
            g.drawCenteredString(font, ytStatus, this.width / 2, ty + 133, 0xFFCCCCCC);

            // Volume
            int volPct = (int)(YouTubeAudioPlayer.getVolume() * 100);
            // The (int) cast truncates, so a volume of 0.456 shows as 45.
            g.drawCenteredString(font,
                    Component.translatable("spotify.peldalin.yt_volume", volPct),
                    this.width / 2, ty + 160, 0xFFAAAAAA);
        } else {
            // Without yt-dlp and ffmpeg set up, these two lines take the place of status and
            // volume, and init adds no volume buttons.
            g.drawCenteredString(font,
                    Component.translatable("spotify.peldalin.yt_noff"),
                    this.width / 2, ty + 135, 0xFFFF5555);
            g.drawCenteredString(font,
                    Component.translatable("spotify.peldalin.yt_noff2"),
                    this.width / 2, ty + 148, 0xFF666666);
        }

    }

    private void renderSetupView(GuiGraphics g, int lx, int ty) {
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.setup"),
                this.width / 2, ty + 46, 0xFFFFCC44);

        // Istruzioni step-by-step
        g.fill(lx + 20, ty + 58, lx + W - 20, ty + 82, 0xFF1A2A1A);
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.step1"),
                this.width / 2, ty + 62, 0xFFCCCCCC);
        g.drawCenteredString(font,
                Component.translatable("spotify.peldalin.step2"),
                this.width / 2, ty + 73, 0xFFCCCCCC);

        // Label campi
        g.drawString(font, Component.translatable("spotify.peldalin.lbl_id"),
                lx + 20, ty + 76, 0xFFAAAAAA, false);
        // Labels sit 12 pixels above the fields, which init places at ty + 88 and ty + 120.
        g.drawString(font, Component.translatable("spotify.peldalin.lbl_secret"),
                lx + 20, ty + 108, 0xFFAAAAAA, false);

        // Indicatore OAuth in corso
        if (oauthInProgress) {
            g.drawCenteredString(font,
                    Component.translatable("spotify.peldalin.waiting"),
                    this.width / 2, ty + 196, 0xFFFFCC44);
        }
    }

    /**
     * Draws a one-pixel frame as four fills: top, bottom, then left and right strips running from
     * y + 1 to y + h - 1 so corners are not filled twice; e.g. x = 10, w = 5 puts the right strip
     * at x 14.
     */
    private static void drawBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x,         y,         x + w,     y + 1,     color);
        g.fill(x,         y + h - 1, x + w,     y + h,     color);
        g.fill(x,         y + 1,     x + 1,     y + h - 1, color);
        g.fill(x + w - 1, y + 1,     x + w,     y + h - 1, color);
    }
}
