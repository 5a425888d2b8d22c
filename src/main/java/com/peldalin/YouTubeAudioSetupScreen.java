/*
 * Builds a client-side settings panel for the audio feature with four path or key fields, two
 * volume sliders, action buttons and a clickable setup guide, all below a fixed header and
 * scrolled as one block. init() creates the widgets and records each one's unscrolled Y in two
 * parallel lists. The mouse handlers change scrollOffset and call updateWidgetPositions() to move
 * and show or hide those widgets. render() paints the labels, guide and links at the same offset
 * inside a scissor region, then draws the scrollbar on top. Save and auto-detect write their
 * outcome to statusMessage, which render() shows on the next frame.
 */
package com.peldalin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// Pannello di configurazione YouTube Audio, con contenuto scorrevole sotto l'intestazione.
@OnlyIn(Dist.CLIENT)
public class YouTubeAudioSetupScreen extends Screen {

    /**
     * W is the panel width and CONTENT_H the full unscrolled content height. The top HEADER_H
     * pixels of the panel stay fixed and never scroll.
     */
    private static final int W = 380, CONTENT_H = 494, HEADER_H = 36;
    /**
     * Scrollbar width, and the gap that keeps it away from the panel's right edge, header and
     * bottom edge.
     */
    private static final int SB_W = 6, SB_PAD = 2;

    // ── Y base (contenuto) ───────────────────────────────────────────────
    private static final int Y_API_LBL   =  60;
    private static final int Y_API_FLD   =  72;
    private static final int Y_DLP_LBL   =  94;
    private static final int Y_DLP_FLD   = 106;
    private static final int Y_FF_LBL    = 128;
    private static final int Y_FF_FLD    = 140;
    private static final int Y_ND_LBL    = 162;
    private static final int Y_ND_FLD    = 174;
    private static final int Y_VOL_LBL   = 198;
    private static final int Y_VOL_SLD   = 210;
    private static final int Y_INV_LBL   = 236;
    private static final int Y_INV_SLD   = 248;
    private static final int Y_STATUS    = 276;
    private static final int Y_INFO_TOP  = 286;
    private static final int Y_INFO_BOT  = 312;
    private static final int Y_BTN_ROW   = 319;
    private static final int Y_BTN_BACK  = 343;
    private static final int Y_GDIV      = 366;
    private static final int Y_GTITLE    = 377;
    private static final int Y_GS1       = 392;
    private static final int Y_GL1       = 404;
    private static final int Y_GS2       = 420;
    private static final int Y_GL2       = 432;
    private static final int Y_GS3       = 448;
    private static final int Y_GL3       = 460;
    private static final int Y_GS4       = 476;

    // ── URL link ─────────────────────────────────────────────────────────
    private static final String URL_YTDLP  = "https://github.com/yt-dlp/yt-dlp/releases/latest";
    private static final String URL_FFMPEG = "https://github.com/BtbN/FFmpeg-Builds/releases";
    private static final String URL_GCLOUD = "https://console.cloud.google.com/";
    private static final String TXT_YTDLP  = "  \u2192 github.com/yt-dlp/yt-dlp/releases";
    private static final String TXT_FFMPEG = "  \u2192 github.com/BtbN/FFmpeg-Builds/releases";
    private static final String TXT_GCLOUD = "  \u2192 console.cloud.google.com";

    // ── Stato ─────────────────────────────────────────────────────────────
    private final Screen parent;
    /**
     * Recreated on every init(). Their values are loaded from SpotifyManager and are stored back
     * only by save().
     */
    private EditBox apiKeyField, ytDlpField, ffmpegField, nodeField;
    private AbstractSliderButton volumeSlider, inventoryVolumeSlider;
    /**
     * An empty message means no status line is drawn.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFAAAAAA;

    /**
     * panelH and maxScroll are recomputed in init(). scrollOffset survives a re-init and stays
     * within 0..maxScroll.
     */
    private int panelH, maxScroll, scrollOffset = 0;
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and offset captured when a thumb drag starts. The drag is measured from these
     * values, so rounding does not build up over a long drag.
     */
    private double dragStartMouseY; private int dragStartOffset;

    /**
     * Index-aligned with swBaseY: entry i of both lists describes the same widget, and track()
     * always appends to both together.
     */
    private final List<AbstractWidget> swWidgets = new ArrayList<>();
    private final List<Integer>        swBaseY   = new ArrayList<>();

    public YouTubeAudioSetupScreen(Screen parent) {
        super(Component.literal("YouTube Audio \u2014 Configurazione"));
        this.parent = parent;
    }

    /** Sempre false: lo schermo non mette in pausa il gioco. */
    @Override
    public boolean isPauseScreen() { return false; }

    /** No-op: lo sfondo del pannello è disegnato in render(). */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Left edge that centres the panel horizontally. For example, a 480-wide screen gives (480 -
     * 380) / 2 = 50.
     */
    private int lx()          { return (width  - W) / 2; }
    private int ty()          { return (height - panelH) / 2; }
    private int sbX()         { return lx() + W - SB_W - SB_PAD; }
    private int sbTrackTop()  { return ty() + HEADER_H + SB_PAD; }
    private int sbTrackH()    { return panelH - HEADER_H - SB_PAD * 2; }
    /**
     * The thumb is the track scaled by panelH / CONTENT_H, with a 20-pixel minimum. With panelH
     * 380, the track is 380 - 36 - 4 = 340, so the thumb is 340 * 380 / 494 = 261.
     */
    private int sbThumbH()    {
        if (maxScroll <= 0) return sbTrackH();
        return Math.max(20, (sbTrackH() * panelH) / CONTENT_H);
    }
    /**
     * Places the thumb linearly over its free travel. With a 340 track, a 261 thumb, maxScroll 114
     * and offset 57, it sits 79 * 57 / 114 = 39 pixels below the track top.
     */
    private int sbThumbY()    {
        if (maxScroll <= 0) return sbTrackTop();
        return sbTrackTop() + (sbTrackH() - sbThumbH()) * scrollOffset / maxScroll;
    }

    @Override
    protected void init() {
        // Leaves at least 10 pixels above and below the panel. A 400-high screen gives panelH 380
        // and maxScroll 114. A screen 514 or taller gives maxScroll 0, so nothing scrolls.
        panelH = Math.min(CONTENT_H, height - 20);
        maxScroll = Math.max(0, CONTENT_H - panelH);
        // Re-clamps an offset kept from a taller content area, for example after the window
        // shrinks and grows again.
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // init() can run again on resize, so the tracking lists are cleared before the new widgets
        // are registered. Otherwise stale widgets would be repositioned.
        swWidgets.clear(); swBaseY.clear();
        // Fields and sliders use 20-pixel side margins, giving a 340-wide column.
        int lx = lx(), ty = ty(), s = scrollOffset, fx = lx + 20, fw = W - 40;

        apiKeyField = new EditBox(font, fx, ty + Y_API_FLD - s, fw, 18, Component.literal("API Key"));
        apiKeyField.setMaxLength(60);
        apiKeyField.setHint(Component.translatable("ytaudio.peldalin.hint_apikey"));
        apiKeyField.setValue(SpotifyManager.getYoutubeApiKey());
        addRenderableWidget(apiKeyField); track(apiKeyField, Y_API_FLD);

        ytDlpField = new EditBox(font, fx, ty + Y_DLP_FLD - s, fw, 18, Component.literal("yt-dlp path"));
        ytDlpField.setMaxLength(260);
        ytDlpField.setHint(Component.translatable("ytaudio.peldalin.hint_ytdlp"));
        ytDlpField.setValue(SpotifyManager.getYtDlpPath());
        addRenderableWidget(ytDlpField); track(ytDlpField, Y_DLP_FLD);

        ffmpegField = new EditBox(font, fx, ty + Y_FF_FLD - s, fw, 18, Component.literal("ffmpeg path"));
        ffmpegField.setMaxLength(260);
        ffmpegField.setHint(Component.translatable("ytaudio.peldalin.hint_ffmpeg"));
        ffmpegField.setValue(SpotifyManager.getFfmpegPath());
        addRenderableWidget(ffmpegField); track(ffmpegField, Y_FF_FLD);

        nodeField = new EditBox(font, fx, ty + Y_ND_FLD - s, fw, 18, Component.literal("Node.js path"));
        nodeField.setMaxLength(260);
        nodeField.setHint(Component.translatable("ytaudio.peldalin.hint_node"));
        nodeField.setValue(SpotifyManager.getNodePath());
        addRenderableWidget(nodeField); track(nodeField, Y_ND_FLD);

        float initVol = YouTubeAudioPlayer.getVolume();
        // updateMessage() relabels the slider as a percentage. applyValue() pushes each change to
        // the player right away, without waiting for save().
        volumeSlider = new AbstractSliderButton(fx, ty + Y_VOL_SLD - s, fw, 18,
                Component.translatable("ytaudio.peldalin.volume", (int)(initVol * 100)), initVol) {
            @Override protected void updateMessage() {
                setMessage(Component.translatable("ytaudio.peldalin.volume", (int)(value * 100)));
            }
            @Override protected void applyValue() { YouTubeAudioPlayer.setVolume((float) value); }
        };
        addRenderableWidget(volumeSlider); track(volumeSlider, Y_VOL_SLD);

        float initInvVol = YouTubeAudioPlayer.getInventoryVolume();
        inventoryVolumeSlider = new AbstractSliderButton(fx, ty + Y_INV_SLD - s, fw, 18,
                Component.translatable("ytaudio.peldalin.inv_volume", (int)(initInvVol * 100)), initInvVol) {
            @Override protected void updateMessage() {
                setMessage(Component.translatable("ytaudio.peldalin.inv_volume", (int)(value * 100)));
            }
            @Override protected void applyValue() { YouTubeAudioPlayer.setInventoryVolume((float) value); }
        };
        addRenderableWidget(inventoryVolumeSlider); track(inventoryVolumeSlider, Y_INV_SLD);

        // The Save button spans centre-110 to centre-10 and the auto-detect button spans centre-5
        // to centre+110, leaving a 5-pixel gap between them.
        Button saveBtn = Button.builder(Component.translatable("ytaudio.peldalin.save"),  b -> save())
                .bounds(lx + W/2 - 110, ty + Y_BTN_ROW - s, 100, 20).build();
        addRenderableWidget(saveBtn); track(saveBtn, Y_BTN_ROW);

        Button autoBtn = Button.builder(Component.translatable("ytaudio.peldalin.autodetect"), b -> autoDetect())
                .bounds(lx + W/2 - 5, ty + Y_BTN_ROW - s, 115, 20).build();
        addRenderableWidget(autoBtn); track(autoBtn, Y_BTN_ROW);

        Button backBtn = Button.builder(Component.translatable("ytaudio.peldalin.back"),   b -> onClose())
                .bounds(lx + W/2 - 40, ty + Y_BTN_BACK - s, 80, 16).build();
        addRenderableWidget(backBtn); track(backBtn, Y_BTN_BACK);

        // Applies the initial visibility, so widgets that start outside the clip area are hidden
        // before the first frame.
        updateWidgetPositions();
    }

    private void track(AbstractWidget w, int baseY) { swWidgets.add(w); swBaseY.add(baseY); }

    private void updateWidgetPositions() {
        int ty = ty(), clipTop = ty + HEADER_H, clipBot = ty + panelH;
        for (int i = 0; i < swWidgets.size(); i++) {
            AbstractWidget w = swWidgets.get(i);
            // ty + baseY - scrollOffset: sottrarre lo scroll fa salire i widget (risale il contenuto)
            int newY = ty + swBaseY.get(i) - scrollOffset;
            w.setY(newY);
            // Only widgets that fit fully inside the content area stay visible, so a partly
            // scrolled-out field disappears entirely. A widget at base 72 with height 18 and ty 10
            // is hidden once the offset passes 36, because its Y drops below clipTop 46.
            w.visible = newY >= clipTop && newY + w.getHeight() <= clipBot;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Returns false when there is nothing to scroll, so the base class handles the event.
        if (maxScroll <= 0) return false;
        // sy > 0 (rotazione avanti) → scrollOffset diminuisce → i widget vengono giù
        // sy < 0 (rotazione indietro) → scrollOffset aumenta → i widget vanno su
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(sy * 12)));
        updateWidgetPositions();
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            if (maxScroll > 0) {
                int sbx = sbX(), sbt = sbThumbY(), sbh = sbThumbH();
                // The thumb is checked before the links, so a press on the thumb always starts a
                // drag.
                if (mx >= sbx && mx <= sbx + SB_W && my >= sbt && my <= sbt + sbh) {
                    isDraggingScrollbar = true; dragStartMouseY = my; dragStartOffset = scrollOffset; return true;
                }
            }
            int lx = lx(), ty = ty(), s = scrollOffset;
            // Link positions use the same scroll formula as render(), so a click lands on the link
            // the user sees.
            if (isLinkHit(mx, my, lx + 20, ty + Y_GL1 - s, TXT_YTDLP))  { openUrl(URL_YTDLP);  return true; }
            if (isLinkHit(mx, my, lx + 20, ty + Y_GL2 - s, TXT_FFMPEG)) { openUrl(URL_FFMPEG); return true; }
            if (isLinkHit(mx, my, lx + 20, ty + Y_GL3 - s, TXT_GCLOUD)) { openUrl(URL_GCLOUD); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (isDraggingScrollbar && maxScroll > 0) {
            // Free travel of the thumb. A zero value would divide by zero below, so the scroll is
            // left unchanged in that case.
            int track = sbTrackH() - sbThumbH();
            if (track > 0) {
                // Converts mouse movement to content movement at the ratio maxScroll / track. With
                // track 79 and maxScroll 114, a 10-pixel drag scrolls 14 pixels.
                scrollOffset = Math.max(0, Math.min(maxScroll, dragStartOffset + (int)((my - dragStartMouseY) * maxScroll / track)));
                updateWidgetPositions();
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Ends any thumb drag on release of any mouse button, even if the pointer has left the
        // scrollbar.
        isDraggingScrollbar = false;
        return super.mouseReleased(mx, my, button);
    }

    private boolean isLinkHit(double mx, double my, int x, int y, String plainText) {
        int clipTop = ty() + HEADER_H, clipBot = ty() + panelH;
        // A link counts only when its whole 9-pixel text row lies inside the content area,
        // matching the rule used for widget visibility.
        if (y < clipTop || y + 9 > clipBot) return false;
        int w = font.width(plainText);
        return mx >= x && mx <= x + w && my >= y && my <= y + 9;
    }

    private void openUrl(String url) {
        // Any failure to open the URL is swallowed, and the screen stays as it was.
        try { Util.getPlatform().openUri(URI.create(url)); } catch (Exception ignored) {}
    }

    private void save() {
        String apiKey = apiKeyField.getValue().trim();
        String ytDlp  = ytDlpField.getValue().trim();
        String ffmpeg = ffmpegField.getValue().trim();
        // The yt-dlp path is the only required value. When it is missing, nothing is stored and
        // only the error status is shown.
        if (ytDlp.isEmpty()) {
            statusMessage = Component.translatable("ytaudio.peldalin.status_need_ytdlp").getString();
            statusColor = 0xFFFF5555; return;
        }
        String nodePath = nodeField.getValue().trim();
        SpotifyManager.setYoutubeApiKey(apiKey);
        SpotifyManager.setYtDlpPath(ytDlp);
        SpotifyManager.setFfmpegPath(ffmpeg);
        SpotifyManager.setNodePath(nodePath);
        // Re-initialises the player after storing the new paths, so isEnabled() below reflects the
        // values just saved.
        YouTubeAudioPlayer.init();
        statusMessage = YouTubeAudioPlayer.isEnabled() ? Component.translatable("ytaudio.peldalin.status_saved_ok").getString() : Component.translatable("ytaudio.peldalin.status_saved_noff").getString();
        statusColor = YouTubeAudioPlayer.isEnabled() ? 0xFF55FF55 : 0xFFFF5555;
    }

    private void autoDetect() {
        statusMessage = Component.translatable("ytaudio.peldalin.status_searching").getString(); statusColor = 0xFFFFCC44;
        // Tried in order: the plain command name through the system search path first, then fixed
        // install locations.
        String[] candidates = { "ffmpeg",
            "F:\\Windows\\System32\\ffmpeg.exe",
            "C:\\Windows\\System32\\ffmpeg.exe",
            "F:\\Program Files\\obs-studio\\bin\\64bit\\ffmpeg.exe",
            "C:\\Program Files\\obs-studio\\bin\\64bit\\ffmpeg.exe" };
        // Runs the probes off the render thread, because each one can block for up to 2 seconds.
        Thread t = new Thread(() -> {
            String found = "";
            for (String c : candidates) {
                try {
                    Process p = new ProcessBuilder(c, "-version").redirectErrorStream(true).start();
                    // A candidate is accepted only if it exits with code 0 within 2 seconds.
                    // exitValue() is read only after waitFor() reports that the process finished.
                    if (p.waitFor(2, TimeUnit.SECONDS) && p.exitValue() == 0) { found = c; break; }
                } catch (Exception ignored) {}
            }
            final String result = found;
            // Widgets and status fields are updated on the game thread through execute(), not from
            // the worker thread.
            Minecraft.getInstance().execute(() -> {
                if (!result.isEmpty()) {
                    ffmpegField.setValue(result);
                    statusMessage = Component.translatable("ytaudio.peldalin.status_ff_found", result).getString(); statusColor = 0xFF55FF55;
                } else {
                    statusMessage = Component.translatable("ytaudio.peldalin.status_ff_notfound").getString(); statusColor = 0xFFFF5555;
                }
            });
        }, "PeldaLin-FfmpegDetect");
        // As a daemon thread, the probe does not keep the JVM alive if the game exits while it is
        // running.
        t.setDaemon(true); t.start();
    }

    /**
     * Returns to the screen that opened this one. Unsaved field edits are discarded, but slider
     * changes were already applied.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        int lx = lx(), ty = ty(), s = scrollOffset, clipTop = ty + HEADER_H, clipBot = ty + panelH;
        g.fill(lx, ty, lx + W, ty + panelH, 0xFF1A1A1A);
        g.fill(lx,              ty,             lx + W,      ty + 2,          0xFFFF0000);
        g.fill(lx,              ty + panelH - 2, lx + W,      ty + panelH,     0xFFFF0000);
        g.fill(lx + 1,          ty + 1,         lx + W - 1,  ty + 3,          0xFFCC0000);
        // The header fill covers the red top line drawn just before it, except for the 1-pixel
        // border strip.
        g.fill(lx + 1,          ty + 1,         lx + W - 1,  ty + HEADER_H,   0xFF111111);
        g.drawCenteredString(font, Component.translatable("ytaudio.peldalin.title"),    width / 2, ty + 8,  0xFFFF4444);
        g.drawCenteredString(font, Component.translatable("ytaudio.peldalin.subtitle"), width / 2, ty + 22, 0xFF888888);
        // Scissoring clips the scrolled labels and guide to the area below the header. Widgets are
        // drawn after disableScissor(), so they depend on their visible flag instead.
        g.enableScissor(lx, clipTop, lx + W, clipBot);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_apikey"), lx + 20, ty + Y_API_LBL - s, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_ytdlp"),  lx + 20, ty + Y_DLP_LBL - s, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_ffmpeg"), lx + 20, ty + Y_FF_LBL  - s, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_node"),   lx + 20, ty + Y_ND_LBL  - s, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_volume"), lx + 20, ty + Y_VOL_LBL - s, 0xFFAAAAAA, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.lbl_inv"),    lx + 20, ty + Y_INV_LBL - s, 0xFFAAAAAA, false);
        if (!statusMessage.isEmpty()) g.drawCenteredString(font, statusMessage, width / 2, ty + Y_STATUS - s, statusColor);
        g.fill(lx + 10, ty + Y_INFO_TOP - s, lx + W - 10, ty + Y_INFO_BOT - s, 0xFF0E0E1E);
        // Formatting codes in the string override the base colour for each segment.
        g.drawCenteredString(font, "\u00a79github.com/yt-dlp/yt-dlp  \u00a78|  \u00a79github.com/BtbN/FFmpeg-Builds", width / 2, ty + Y_INFO_TOP + 6  - s, 0xFF4466AA);
        g.drawCenteredString(font, Component.translatable("ytaudio.peldalin.info_free"),                            width / 2, ty + Y_INFO_TOP + 18 - s, 0xFF444466);
        g.fill(lx + 10, ty + Y_GDIV - s, lx + W - 10, ty + Y_GDIV + 1 - s, 0xFF333333);
        // The guide background runs from the divider to 4 pixels above the content bottom and
        // moves with the scroll.
        g.fill(lx + 1,  ty + Y_GDIV + 1 - s, lx + W - 1, ty + CONTENT_H - 4 - s, 0xFF161616);
        g.drawString(font, Component.translatable("ytaudio.peldalin.guide_title"), lx + 20, ty + Y_GTITLE - s, 0xFFFFAA00, false);
        g.drawString(font, Component.translatable("ytaudio.peldalin.guide_1"),    lx + 20, ty + Y_GS1 - s, 0xFFFFFFFF, false);
        renderLink(g, mx, my, clipTop, clipBot, lx + 20, ty + Y_GL1 - s, TXT_YTDLP);
        g.drawString(font, Component.translatable("ytaudio.peldalin.guide_2"),    lx + 20, ty + Y_GS2 - s, 0xFFFFFFFF, false);
        renderLink(g, mx, my, clipTop, clipBot, lx + 20, ty + Y_GL2 - s, TXT_FFMPEG);
        g.drawString(font, Component.translatable("ytaudio.peldalin.guide_3"),   lx + 20, ty + Y_GS3 - s, 0xFFFFFFFF, false);
        renderLink(g, mx, my, clipTop, clipBot, lx + 20, ty + Y_GL3 - s, TXT_GCLOUD);
        g.drawString(font, Component.translatable("ytaudio.peldalin.guide_4"), lx + 20, ty + Y_GS4 - s, 0xFFFFFFFF, false);
        g.disableScissor();
        // Draws the widgets after the scissor is removed, so they are not clipped.
        super.render(g, mx, my, pt);
        // The scrollbar is drawn last so it sits above everything else, and only when the content
        // overflows. The thumb is highlighted while hovered or dragged.
        if (maxScroll > 0) {
            int sbx = sbX(), trackTop = sbTrackTop(), trackH = sbTrackH();
            g.fill(sbx, trackTop, sbx + SB_W, trackTop + trackH, 0xFF333333);
            int thumbY = sbThumbY(), thumbH = sbThumbH();
            boolean hov = mx >= sbx && mx <= sbx + SB_W && my >= thumbY && my <= thumbY + thumbH;
            g.fill(sbx, thumbY, sbx + SB_W, thumbY + thumbH, isDraggingScrollbar || hov ? 0xFFBBBBBB : 0xFF777777);
        }
    }

    private void renderLink(GuiGraphics g, int mx, int my, int clipTop, int clipBot, int x, int y, String plainText) {
        // Skips drawing only when the link is entirely outside the content area. Partly visible
        // links are cut by the scissor, but isLinkHit() treats them as unclickable.
        if (y + 9 < clipTop || y > clipBot) return;
        boolean hov = isLinkHit(mx, my, x, y, plainText);
        int color = hov ? 0xFF55EEFF : 0xFF4499DD;
        g.drawString(font, plainText, x, y, color, false);
        int w = font.width(plainText);
        // A 1-pixel underline just below the 9-pixel text row, matching the text width.
        g.fill(x, y + 9, x + w, y + 10, hov ? 0xFF55EEFF : 0xFF336699);
    }
}
