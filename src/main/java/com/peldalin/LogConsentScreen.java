package com.peldalin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * LogConsentScreen — informativa privacy + RACCOLTA DEL CONSENSO GDPR.
 *
 * "Accetto" → registra il consenso (file di PROVA con data/ora UTC + versione
 * informativa) e apre la lista log.
 * "Annulla" → torna alla schermata precedente senza inviare nulla.
 */
public class LogConsentScreen extends Screen {

    private static final String PRIVACY_URL = "https://mod-site.example/privacy";
    /** Versione dell'informativa a cui il consenso si riferisce (prova GDPR). */
    public static final String PRIVACY_VERSION = "2026-06-01";
    private final Screen parent;
    private String status = "";
    private int privacyBtnY;
    private int actionBtnY;

    public LogConsentScreen(Screen parent) {
        super(Component.literal("Invia log — consenso"));
        this.parent = parent;
    }

    /**
     * Consent is recorded by the existence of this file alone; its contents are not read back
     * here.
     */
    private static Path consentFile() {
        return FMLPaths.GAMEDIR.get().resolve("config").resolve("PeldaLin").resolve("log_consent.txt");
    }

    /**
     * Any error while checking the file counts as no consent.
     */
    public static boolean hasConsent() {
        try { return Files.exists(consentFile()); } catch (Exception e) { return false; }
    }

    /** Salva il file di prova del consenso e lo invia tramite LogSender (best-effort, asincrono). */
    private static void saveConsent() {
        // UTC with an explicit offset, so the recorded time does not depend on the player's time
        // zone.
        String whenUtc = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // When no configuration or nickname is available, the proof records "?" as the author.
        String who = "?";
        try {
            ModConfig cfg = PeldaLin.currentConfig;
            if (cfg != null && cfg.getNick() != null && !cfg.getNick().isEmpty()) who = cfg.getNick();
        } catch (Exception ignored) {}
        String proof =
                "consent=true\n"
              + "timestamp_utc=" + whenUtc + "\n"
              + "privacy_version=" + PRIVACY_VERSION + "\n"
              + "privacy_url=" + PRIVACY_URL + "\n"
              + "legal_basis=GDPR art. 6(1)(a) - consenso\n"
              + "consented_by=" + who + "\n";
        try {
            Path f = consentFile();
            Files.createDirectories(f.getParent());
            // Each new acceptance overwrites the previous proof instead of appending to it.
            Files.writeString(f, proof, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Impossibile salvare il consenso log: {}", e.getMessage());
        }
        // Audit trail + copia della prova fuori dal PC del giocatore
        // (GDPR art. 7(1): il consenso reso deve restare dimostrabile).
        PeldaLin.logEvent("CONSENSO PRIVACY accettato da " + who + " (informativa v" + PRIVACY_VERSION
                + ", GDPR art.6(1)(a)) @ " + whenUtc);
        // The proof is sent on a daemon thread, so the screen switch is not delayed and the thread
        // does not keep the game from exiting.
        Thread t = new Thread(() -> LogSender.sendConsentProof(proof), "PeldaLin-ConsentProof");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void init() {
        int cx = width / 2;

        // Il bottone "privacy" e quelli Accetta/Annulla NON possono finire
        // sopra l'informativa: il testo è centrato e va più largo dei bottoni,
        // quindi occupa la fascia centrale (mai gli angoli). Qui calcoliamo
        // l'altezza del blocco testo e piazziamo i bottoni subito sotto.
        int textTop = height / 2 - 96;            // = y di partenza del disegno testo
        // The sum must match the y steps in render, which total 127. For example, with height 400,
        // textTop is 104, textBottom is 231, the privacy button sits at y 239 and the action
        // buttons at y 267. Changing a line spacing in render without changing it here makes the
        // buttons overlap the text.
        int textBottom = textTop + 22 + 12 + 18 + 13 + 12 + 12 + 16 + 11 + 11; // ultima riga
        privacyBtnY = textBottom + 8;
        actionBtnY = privacyBtnY + 28;

        // Apre l'informativa completa nel browser.
        addRenderableWidget(Button.builder(Component.translatable("logconsent.peldalin.privacy_btn"),
                btn -> Util.getPlatform().openUri(PRIVACY_URL))
                .bounds(cx - 130, privacyBtnY, 260, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("logconsent.peldalin.accept"), btn -> {
            // The consent is saved before the log list opens, so hasConsent is already true for
            // the screens that follow.
            saveConsent();
            minecraft.setScreen(new LogSelectScreen(parent));
        }).bounds(cx - 130, actionBtnY, 125, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("logconsent.peldalin.cancel"),
                btn -> minecraft.setScreen(parent))
                .bounds(cx + 5, actionBtnY, 125, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.render(g, mouseX, mouseY, delta);
        int cx = width / 2;
        // Same start and steps as textTop and textBottom in init.
        int y = height / 2 - 96;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.title"),
                cx, y, 0xFFFFFF); y += 22;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.l1"),
                cx, y, 0xAAAAAA); y += 12;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.l2"),
                cx, y, 0xAAAAAA); y += 18;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.what"),
                cx, y, 0xFFFFFF); y += 13;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.b1"),
                cx, y, 0xAAAAAA); y += 12;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.b2"),
                cx, y, 0xAAAAAA); y += 12;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.b3"),
                cx, y, 0xAAAAAA); y += 16;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.gdpr1"),
                cx, y, 0x888888); y += 11;
        g.drawCenteredString(font, Component.translatable("logconsent.peldalin.gdpr2"),
                cx, y, 0x888888); y += 11;
        if (!status.isEmpty()) {
            // Drawn just below the action buttons, which are 20 tall.
            g.drawCenteredString(font, Component.literal(status), cx, actionBtnY + 26, 0xFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() { return true; }
}
