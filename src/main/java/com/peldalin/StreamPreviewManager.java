package com.peldalin;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Gestisce il fetching periodico della thumbnail del canale Twitch
 * e la sua registrazione come {@link DynamicTexture} nel TextureManager di Minecraft.
 *
 * <h3>Funzionamento</h3>
 * <ol>
 *   <li>Ogni 30 secondi {@link #tick()} avvia un thread daemon che scarica la thumbnail
 *       dall'URL salvato in {@link PeldaLin#twitchThumbnailUrl}.</li>
 *   <li>Il thread decodifica l'immagine in {@link NativeImage} e torna al thread
 *       principale tramite {@link Minecraft#execute} per aggiornare la texture.</li>
 *   <li>Se la stream è offline o la thumbnail non è disponibile,
 *       {@link StreamPreviewBlockEntityRenderer} mostra un testo al posto dell'immagine.</li>
 * </ol>
 *
 * <p>La {@link DynamicTexture} creata viene registrata nel {@code TextureManager}
 * la prima volta che arrivano dati validi, tramite
 * {@code mc.getTextureManager().register(ResourceLocation, AbstractTexture)}.</p>
 */
@OnlyIn(Dist.CLIENT)
public class StreamPreviewManager {

    /** ResourceLocation usata come chiave nel TextureManager. */
    public static final ResourceLocation PREVIEW_LOC =
            ResourceLocation.fromNamespaceAndPath("peldalin", "dynamic/stream_preview");

    /**
     * This is the minimum gap between fetch starts; a failed fetch still waits the full interval
     * before retrying.
     */
    private static final long FETCH_INTERVAL_MS = 30_000L; // 30 s

    /**
     * Dimensioni della thumbnail da scaricare.
     */
    private static final int THUMB_WIDTH  = 320;
    /**
     * These values replace the {width} and {height} placeholders in the URL; the log line reports
     * them, not the decoded image size.
     */
    private static final int THUMB_HEIGHT = 180;

    /** Texture dinamica che contiene l'ultima thumbnail scaricata. */
    @Nullable private static DynamicTexture streamTexture = null;
    /**
     * The texture is registered once under PREVIEW_LOC; later fetches update the same texture in
     * place.
     */
    private static boolean textureRegistered = false;

    /**
     * This is volatile because the fetch thread and the main-thread callback clear it, while tick
     * reads it.
     */
    private static volatile boolean fetching    = false;
    private static          long    lastFetchMs = 0L;

    // ── API pubblica ──────────────────────────────────────────────────────────

    /** {@code true} se la thumbnail è stata scaricata almeno una volta con successo. */
    public static boolean isReady() {
        // This becomes true only after the first successful upload, and it never goes back to
        // false.
        return textureRegistered && streamTexture != null;
    }

    /** Restituisce la {@link ResourceLocation} della texture corrente. */
    public static ResourceLocation getTextureLocation() {
        return PREVIEW_LOC;
    }

    /**
     * Da chiamare periodicamente (ogni tick).
     * Avvia un nuovo fetch se sono passati almeno {@link #FETCH_INTERVAL_MS} ms
     * dall'ultimo e non c'è già un'operazione in corso.
     */
    public static void tick() {
        // Only one fetch runs at a time. The flag is cleared only when the fetch ends, through the
        // callback or the error path.
        if (fetching) return;

        long now = System.currentTimeMillis();
        if (now - lastFetchMs < FETCH_INTERVAL_MS) return;

        String rawUrl = PeldaLin.twitchThumbnailUrl;
        // With no URL, nothing happens and the timestamp is not updated, so a fetch starts as soon
        // as a URL appears.
        if (rawUrl == null || rawUrl.isEmpty()) return;

        // The timestamp and the flag are set before the thread starts, so the next tick cannot
        // start a second fetch.
        lastFetchMs = now;
        fetching    = true;

        // ── URL con dimensioni sostituite ──────────────────────────────────────
        String resolvedUrl = rawUrl
                .replace("{width}",  String.valueOf(THUMB_WIDTH))
                .replace("{height}", String.valueOf(THUMB_HEIGHT));

        // ── Avvia il fetch su thread daemon ───────────────────────────────────
        Thread t = new Thread(() -> fetchAndUpdate(resolvedUrl), "PeldaLin-ThumbnailFetch");
        // A daemon thread does not keep the JVM alive if the game closes during a download.
        t.setDaemon(true);
        t.start();
    }

    // ── Fetch (thread secondario) ─────────────────────────────────────────────

    private static void fetchAndUpdate(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // Timeouts bound a stalled request to about 15 s, which is below the 30 s interval.
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(10_000);
            conn.setRequestProperty("User-Agent", "PeldaLin-Minecraft-Mod/1.0");

            try (InputStream is = conn.getInputStream()) {
                // Decoding happens off the main thread, but texture creation and upload need the
                // render thread, so they are queued through execute.
                NativeImage img = NativeImage.read(is);

                // Torna sul thread principale per creare/aggiornare la DynamicTexture
                Minecraft.getInstance().execute(() -> {
                    try {
                        if (streamTexture == null) {
                            streamTexture = new DynamicTexture(img);
                            if (!textureRegistered) {
                                Minecraft.getInstance().getTextureManager()
                                        .register(PREVIEW_LOC, streamTexture);
                                textureRegistered = true;
                            }
                        } else {
                            // The image is swapped into the existing texture and re-uploaded, so
                            // the same ResourceLocation keeps working for the renderer.
                            streamTexture.setPixels(img);
                            streamTexture.upload();
                        }
                        PeldaLin.LOGGER.debug(
                                "[PeldaLin] Stream thumbnail aggiornata ({} × {})",
                                THUMB_WIDTH, THUMB_HEIGHT);
                    } catch (Exception e) {
                        PeldaLin.LOGGER.warn(
                                "[PeldaLin] Errore upload thumbnail: {}", e.getMessage());
                    } finally {
                        // This is cleared on both success and failure, so the next interval can
                        // fetch again.
                        fetching = false;
                    }
                });
            }
        } catch (Exception e) {
            PeldaLin.LOGGER.warn("[PeldaLin] Errore fetch thumbnail: {}", e.getMessage());
            // The error path covers failures before the callback is queued, such as connect, HTTP
            // error or decode; otherwise fetching would stay true and block every later fetch.
            fetching = false;
        }
    }
}
