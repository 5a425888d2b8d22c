package com.peldalin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lettore audio YouTube delle richieste !play (lato client).
 *
 * The server decides what plays (MusicSyncPacket); this class finds the video (YouTube Data API
 * search, or yt-dlp's own search without an API key), lets yt-dlp fetch the audio, ffmpeg decode
 * it to raw PCM, and writes that to a Java Sound line on a daemon thread. When a track ends on its
 * own it tells the server with SongEndedPacket, which answers with the next one.
 *
 * The music comes out of the jukebox: the volume falls with the distance from the nearest placed
 * Spotify Jukebox; while a screen showing the inventory is open, the inventory volume ("Volume con
 * inventario aperto" in the setup screen) takes the place of the main one.
 *
 * TwitchIRCClient reads isEnabled/isPlaying/getCurrentTrack on the server too, so nothing
 * client-only may run when the class loads: Minecraft is touched only inside the client paths.
 */
public final class YouTubeAudioPlayer {

    /** The Data API; read at each search, so a replacement started after the game is reached too. */
    private static String api() { return System.getProperty("peldalin.youtube.api", "https://www.googleapis.com/youtube/v3"); }
    /** What ffmpeg is asked for: 44.1 kHz, 16-bit signed little-endian, stereo. */
    private static final AudioFormat PCM = new AudioFormat(44100f, 16, 2, true, false);
    /** Full volume within NEAR blocks of the jukebox, silent beyond RANGE. */
    private static final double NEAR = 4, RANGE = 48;

    /** Local copy of the server's queue; a record so an entry can be removed by value. */
    private record Entry(String query, String requestedBy) {}
    private static final Deque<Entry> queue = new ConcurrentLinkedDeque<>();
    /**
     * Bumped by every play and stop: a playback thread whose number is no longer current was
     * replaced or stopped, so it must neither keep writing nor report a song end.
     */
    private static final AtomicLong generation = new AtomicLong();
    private static volatile Process downloader, decoder;
    private static volatile boolean playing = false;
    private static volatile String  currentTrack = "";
    private static volatile float   volume = 1f, inventoryVolume = 0.5f;
    /** 0..1 from tickProximity; starts silent until the first tick has looked for a jukebox. */
    private static volatile float   proximity = 0f;
    private static volatile boolean inventoryOpen = false;
    private static HttpClient http;

    private YouTubeAudioPlayer() {}

    /** Reads the saved volumes; called at start-up and again after the setup screen saves. */
    public static void init() {
        volume          = parseVolume(SpotifyManager.setting("youtube.volume"), 1f);
        inventoryVolume = parseVolume(SpotifyManager.setting("youtube.inventoryVolume"), 0.5f);
        PeldaLin.LOGGER.info("[PeldaLin] YouTube Audio {}", isEnabled() ? "pronto" : "non configurato (servono yt-dlp e ffmpeg)");
    }

    /**
     * Both programs are needed: yt-dlp fetches, ffmpeg decodes. A bare name is looked up on the
     * system path when it runs; a path with folders must point to an existing file.
     */
    public static boolean isEnabled() {
        return usable(SpotifyManager.getYtDlpPath()) && usable(SpotifyManager.getFfmpegPath());
    }

    private static boolean usable(String p) {
        if (p.isBlank()) return false;
        return (!p.contains("/") && !p.contains("\\")) || Files.isRegularFile(Path.of(p));
    }

    public static boolean isPlaying()       { return playing; }
    /** Titolo del brano in riproduzione, "" se nessuno. */
    public static String  getCurrentTrack() { return currentTrack; }
    public static float   getVolume()          { return volume; }
    public static float   getInventoryVolume() { return inventoryVolume; }

    public static void setVolume(float v) {
        volume = Math.clamp(v, 0f, 1f);
        SpotifyManager.setSetting("youtube.volume", Float.toString(volume));
    }

    public static void setInventoryVolume(float v) {
        inventoryVolume = Math.clamp(v, 0f, 1f);
        SpotifyManager.setSetting("youtube.inventoryVolume", Float.toString(inventoryVolume));
    }

    private static float parseVolume(String s, float def) {
        try { return Math.clamp(Float.parseFloat(s), 0f, 1f); } catch (NumberFormatException e) { return def; }
    }

    // ── Coda (comandata dal server) ─────────────────────────────────────
    /** Riproduce subito, sostituendo il brano corrente. */
    public static void searchAndPlayQuery(String query, String requestedBy) {
        start(query, requestedBy);
    }

    /** The server's auto-advance: the head of its queue starts, so it leaves the local copy too. */
    public static void playFromQueue(String query, String requestedBy) {
        queue.removeFirstOccurrence(new Entry(query, requestedBy));
        start(query, requestedBy);
    }

    public static void addToQueue(String query, String requestedBy) {
        queue.add(new Entry(query, requestedBy));
        PeldaLin.LOGGER.info("[PeldaLin] [YouTube] In coda ({}): {}", queue.size(), query);
    }

    public static void clearQueue() { queue.clear(); }

    /** Ferma il brano corrente senza avvisare il server (non è una fine naturale). */
    public static synchronized void stop() {
        generation.incrementAndGet();
        killProcesses();
        playing = false;
        currentTrack = "";
    }

    private static synchronized void start(String query, String requestedBy) {
        long id = generation.incrementAndGet();
        killProcesses();
        // Until the search answers, the jukebox shows the request itself.
        currentTrack = query;
        playing = true;
        Thread t = new Thread(() -> play(id, query, requestedBy), "PeldaLin-YouTubeAudio");
        t.setDaemon(true);
        t.start();
    }

    private static void killProcesses() {
        Process d = downloader, f = decoder;
        if (d != null) d.destroyForcibly();
        if (f != null) f.destroyForcibly();
    }

    // ── Riproduzione (thread dedicato) ──────────────────────────────────
    private static void play(long id, String query, String requestedBy) {
        Process dl = null, ff = null;
        try {
            String[] video = find(query);
            if (id != generation.get()) return;
            currentTrack = video[1];
            PeldaLin.LOGGER.info("[PeldaLin] [YouTube] ▶ {} (richiesto da {})", video[1], requestedBy);

            List<String> dlCmd = new ArrayList<>(List.of(SpotifyManager.getYtDlpPath(),
                "-q", "--no-warnings", "--no-playlist", "-f", "bestaudio/best", "-o", "-"));
            // Recent yt-dlp needs a JavaScript runtime for YouTube; the path is optional.
            if (!SpotifyManager.getNodePath().isBlank()) {
                dlCmd.addAll(List.of("--js-runtimes", "node:" + SpotifyManager.getNodePath()));
            }
            dlCmd.add(video[0]);
            dl = new ProcessBuilder(dlCmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            ff = new ProcessBuilder(SpotifyManager.getFfmpegPath(), "-hide_banner", "-loglevel", "error",
                    "-i", "pipe:0", "-vn", "-f", "s16le", "-ac", "2", "-ar", "44100", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Published only while still current: a stop that came while the processes were
            // starting found nothing to kill, and a newer track's processes must not be hidden.
            synchronized (YouTubeAudioPlayer.class) {
                if (id != generation.get()) return;
                downloader = dl;
                decoder = ff;
            }
            Process src = dl, dst = ff;

            // yt-dlp's output is copied into ffmpeg on its own thread, so neither pipe fills up
            // while this one is blocked on the sound line.
            Thread pipe = new Thread(() -> {
                try (InputStream in = src.getInputStream(); OutputStream out = dst.getOutputStream()) {
                    in.transferTo(out);
                } catch (IOException ignored) {
                    // ffmpeg gone (stopped or failed): the reader below sees the end.
                }
            }, "PeldaLin-YtDlpPipe");
            pipe.setDaemon(true);
            pipe.start();

            long bytes = 0;
            try (SourceDataLine line = AudioSystem.getSourceDataLine(PCM); InputStream pcm = ff.getInputStream()) {
                line.open(PCM);
                line.start();
                byte[] buf = new byte[8192];
                int n;
                while (id == generation.get() && (n = pcm.readNBytes(buf, 0, buf.length)) > 0) {
                    n -= n % 4; // whole stereo frames only
                    applyGain(buf, n, (inventoryOpen ? inventoryVolume : volume) * proximity);
                    line.write(buf, 0, n);
                    bytes += n;
                }
                if (id == generation.get()) line.drain();
            }
            if (bytes == 0 && id == generation.get()) {
                PeldaLin.addMessage("§c[YouTube] §7Audio non disponibile per: §f" + query);
            }
        } catch (Exception e) {
            // After a stop the killed processes make reads fail; only a current track's error counts.
            if (id == generation.get()) {
                PeldaLin.LOGGER.warn("[PeldaLin] [YouTube] Errore riproduzione '{}': {}", query, e.getMessage());
                PeldaLin.addMessage("§c[YouTube] §7Errore riproduzione: §f" + query);
            }
        } finally {
            // Only this track's own processes: the globals may already belong to the next one.
            if (dl != null) dl.destroyForcibly();
            if (ff != null) ff.destroyForcibly();
            // A failed track ends too, so the server moves on instead of waiting forever.
            if (id == generation.get()) songEnded(id, query);
        }
    }

    /**
     * Handed to the client thread, where the packet is sent and where a PLAY arriving at the same
     * moment is applied first: if it bumped the generation, this end is stale and stays silent.
     */
    private static void songEnded(long id, String query) {
        Minecraft.getInstance().execute(() -> {
            if (id != generation.get()) return;
            playing = false;
            currentTrack = "";
            PacketDistributor.sendToServer(new SongEndedPacket(query));
        });
    }

    /** Scales each 16-bit little-endian sample in place. */
    private static void applyGain(byte[] buf, int n, float gain) {
        if (gain >= 0.999f) return;
        for (int i = 0; i + 1 < n; i += 2) {
            int s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            s = Math.round(s * gain);
            buf[i] = (byte) s;
            buf[i + 1] = (byte) (s >> 8);
        }
    }

    /**
     * {what yt-dlp fetches, title shown}. With an API key the Data API picks the video and gives
     * its real title; without one, or if the API fails (quota, bad key), yt-dlp searches itself
     * and the request text is shown as the title.
     */
    private static String[] find(String query) {
        String key = SpotifyManager.getYoutubeApiKey();
        if (!key.isBlank()) {
            try {
                if (http == null) http = HttpClient.newHttpClient();
                HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(api()
                        + "/search?part=snippet&type=video&maxResults=1&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                        + "&key=" + URLEncoder.encode(key, StandardCharsets.UTF_8))).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode());
                Object json = SpotifyManager.json(res.body());
                Object videoId = SpotifyManager.at(json, "items", 0, "id", "videoId");
                Object title = SpotifyManager.at(json, "items", 0, "snippet", "title");
                if (videoId != null) {
                    return new String[]{"https://www.youtube.com/watch?v=" + videoId,
                        title == null ? query : unescapeHtml(title.toString())};
                }
                PeldaLin.LOGGER.warn("[PeldaLin] [YouTube] Nessun risultato API per '{}'", query);
            } catch (Exception e) {
                PeldaLin.LOGGER.warn("[PeldaLin] [YouTube] Ricerca API fallita ({}), uso la ricerca di yt-dlp", e.getMessage());
            }
        }
        return new String[]{"ytsearch1:" + query, query};
    }

    /** The Data API returns titles HTML-escaped ("Rock &amp; Roll", "Don&#39;t"). */
    private static String unescapeHtml(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    // ── Volume di prossimità ────────────────────────────────────────────
    /**
     * Each client tick with a level: the nearest placed jukebox within RANGE sets the level
     * (full within NEAR, then falling linearly). Only chunks that can hold a jukebox within RANGE
     * are looked at.
     */
    public static void tickProximity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        double px = mc.player.getX(), py = mc.player.getY(), pz = mc.player.getZ();
        double nearest = Double.MAX_VALUE;
        int r = (int) RANGE;
        for (int cx = ((int) Math.floor(px) - r) >> 4; cx <= ((int) Math.floor(px) + r) >> 4; cx++) {
            for (int cz = ((int) Math.floor(pz) - r) >> 4; cz <= ((int) Math.floor(pz) + r) >> 4; cz++) {
                for (BlockEntity be : mc.level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(be instanceof SpotifyJukeboxBlockEntity)) continue;
                    double dx = be.getBlockPos().getX() + 0.5 - px;
                    double dy = be.getBlockPos().getY() + 0.5 - py;
                    double dz = be.getBlockPos().getZ() + 0.5 - pz;
                    nearest = Math.min(nearest, Math.sqrt(dx * dx + dy * dy + dz * dz));
                }
            }
        }
        proximity = (float) Math.clamp(1 - (nearest - NEAR) / (RANGE - NEAR), 0.0, 1.0);
        inventoryOpen = mc.screen instanceof AbstractContainerScreen;
    }
}
