/*
 * Plays chat music requests end to end. Setup writes two one-second WAV tones into a temporary
 * directory, starts YouTubeStandIn over that directory and SpotifyStandIn, and points the mod's
 * YouTube and Spotify endpoints at them through system properties and SpotifyManager setters.
 * Tests set PeldaLin's static pendingMusic fields, which the server applies on the next tick, then
 * read musicCurrentQuery, serverMusicQueue and the player's state. Music is stopped before each
 * test and after the class. The ask helper captures the mod's chat answer, and await ticks the
 * game until a condition holds or 30 seconds pass.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import net.neoforged.neoforge.network.PacketDistributor;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soundcardstub.SoundCard;
import spotifystub.SpotifyStandIn;
import youtubestub.YouTubeStandIn;

/** Chat's music requests through the shared queue to the player, yt-dlp, the real ffmpeg and the sound card. */
class MusicTest {
    @TempDir static Path music;
    static YouTubeStandIn youtube;
    static SpotifyStandIn spotify;
    static ModConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        Game.boot();
        // The two tones differ in pitch, and the file name "Beta Song" is the title the nowplaying
        // test later expects for the query "beta".
        tone(music.resolve("Alpha Song.wav"), 440);
        tone(music.resolve("Beta Song.wav"), 660);
        youtube = YouTubeStandIn.start(music, 0);
        spotify = SpotifyStandIn.start(0);
        System.setProperty("peldalin.youtube.api", youtube.base() + "/youtube/v3");
        System.setProperty("peldalin.spotify.accounts", spotify.base());
        System.setProperty("peldalin.spotify.api", spotify.base());
        SpotifyManager.setYoutubeApiKey("key");
        SpotifyManager.setYtDlpPath(music.resolve("yt-dlp").toString());
        // A bare "ffmpeg" is looked up on the PATH when the process starts.
        SpotifyManager.setFfmpegPath("ffmpeg");
        cfg = ModConfig.saveSetup("streamer", "streamer", "app", "secret");
    }

    @AfterAll
    static void stop() {
        // Stopping here keeps this class's playback from running into test classes that share the
        // game.
        PeldaLin.pendingMusicStop = true;
        Game.ticks(1);
        SpotifyManager.setCredentials("", "");
        youtube.close();
        spotify.close();
    }

    @BeforeEach
    void silence() {
        PeldaLin.pendingMusicStop = true;
        Game.ticks(1);
    }

    @Test
    void requestIsQueuedAndSyncedToTheClient() throws Exception {
        // Each request is {query, user}, and the next tick consumes it.
        PeldaLin.pendingMusicPlay = new String[]{"alpha", "viewer1"};
        Game.ticks(1);
        assertTrue(YouTubeAudioPlayer.isPlaying());
        PeldaLin.pendingMusicPlay = new String[]{"beta", "viewer2"};
        Game.ticks(1);
        // The second request arrived while alpha was playing, so alpha stays current and beta
        // waits in the queue.
        assertEquals("alpha", PeldaLin.musicCurrentQuery);
        assertEquals(List.of("beta"), PeldaLin.serverMusicQueue.stream().map(e -> e[0]).toList());
        assertTrue(ask("!queue").contains("1. beta"));
        PeldaLin.pendingMusicQueueClear = true;
        Game.ticks(1);
        assertTrue(PeldaLin.serverMusicQueue.isEmpty());
        // Clearing the queue leaves the current song playing.
        assertTrue(PeldaLin.musicCurrentlyPlaying);
    }

    @Test
    void songEndAdvancesTheQueue() {
        long before = SoundCard.bytesPlayed();
        PeldaLin.pendingMusicPlay = new String[]{"alpha", "viewer1"};
        Game.ticks(1);
        PeldaLin.pendingMusicPlay = new String[]{"beta", "viewer2"};
        Game.ticks(1);
        // Alpha's second of 16-bit stereo reaches the card, then its end starts beta.
        await(() -> "beta".equals(PeldaLin.musicCurrentQuery));
        // The whole tone is 44100 frames of 4 bytes (16-bit stereo), so at least 176400 bytes must
        // have reached the card.
        assertTrue(SoundCard.bytesPlayed() - before >= 44100 * 4);
        assertTrue(PeldaLin.serverMusicQueue.isEmpty());
        // Nothing left to skip to: the music stops.
        PeldaLin.pendingMusicSkip = true;
        // A skip with an empty queue stops playback instead of moving on.
        Game.ticks(1);
        assertFalse(PeldaLin.musicCurrentlyPlaying);
        assertFalse(YouTubeAudioPlayer.isPlaying());
    }

    @Test
    void aLateSongEndForTheSongLeftBehindMovesNothing() {
        PeldaLin.pendingMusicPlay = new String[]{"alpha", "viewer1"};
        Game.ticks(1);
        PeldaLin.pendingMusicPlay = new String[]{"beta", "viewer2"};
        Game.ticks(1);
        PeldaLin.pendingMusicPlay = new String[]{"alpha", "viewer3"};
        Game.ticks(1);
        // Two clients end alpha a moment apart: the first moves the queue on, the second is late.
        PacketDistributor.sendToServer(new SongEndedPacket("alpha"));
        // This first end names the current song, so beta starts and alpha (viewer3's request) is
        // left in the queue.
        Game.ticks(1);
        PacketDistributor.sendToServer(new SongEndedPacket("alpha"));
        Game.ticks(1);
        // The second end still names alpha while beta is current, so it changes neither the song
        // nor the queue.
        assertEquals("beta", PeldaLin.musicCurrentQuery);
        assertEquals(List.of("alpha"), PeldaLin.serverMusicQueue.stream().map(e -> e[0]).toList());
    }

    @Test
    void nowPlayingAnswersTheTrackElseSpotify() throws Exception {
        PeldaLin.pendingMusicPlay = new String[]{"beta", "viewer2"};
        Game.ticks(1);
        // The Data API's title replaces the request text once the search has answered.
        await(() -> YouTubeAudioPlayer.getCurrentTrack().equals("Beta Song"));
        // The answer uses the title from the search, not the request text "beta".
        assertEquals("In riproduzione: Beta Song", ask("!nowplaying"));
        PeldaLin.pendingMusicStop = true;
        Game.ticks(1);
        SpotifyManager.setCredentials("app", "secret");
        CompletableFuture<String> signIn = new CompletableFuture<>();
        // Success completes the future with "ok", and the failure callback completes it with its
        // own value, so any failure fails the equality check.
        SpotifyManager.startOAuth(() -> signIn.complete("ok"), signIn::complete);
        assertEquals("ok", signIn.get(30, TimeUnit.SECONDS));
        spotify.command("play Daft Punk - One More Time");
        await(() -> SpotifyManager.currentSong.equals("One More Time"));
        // The answer joins artist and title with an em dash.
        assertEquals("Su Spotify: Daft Punk — One More Time", ask("!nowplaying"));
    }

    /** The streamer's line in the in-game Twitch chat; returns what the mod answers in the channel. */
    private static String ask(String command) throws Exception {
        // Writes go to a StringWriter through an autoflushing PrintWriter, so every line sent can
        // be read back.
        StringWriter sent = new StringWriter();
        TwitchIRCClient client = new TwitchIRCClient(cfg, new TwitchTokenManager(cfg));
        Field writer = TwitchIRCClient.class.getDeclaredField("chatWriter");
        writer.setAccessible(true);
        writer.set(client, new PrintWriter(sent, true));
        Field instance = TwitchIRCClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object running = instance.get(null);
        // sendToTwitchAsMain goes through the static instance, so the capturing client is swapped
        // in and the running one is restored in the finally block, even if the send throws.
        instance.set(null, client);
        try {
            TwitchIRCClient.sendToTwitchAsMain(command);
        } finally {
            instance.set(null, running);
        }
        // Only the last line sent is the answer, and its PRIVMSG prefix is removed.
        String[] lines = sent.toString().strip().split("\\R");
        return lines[lines.length - 1].replace("PRIVMSG #streamer :", "");
    }

    private static void await(BooleanSupplier done) {
        // Each pass ticks the game once and sleeps 20 ms, and the test fails after 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Game.ticks(1);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One second of a sine tone, 44.1 kHz 16-bit stereo. */
    private static void tone(Path file, double hz) throws Exception {
        // The format is 44100 Hz, 16 bits, 2 channels, signed and little-endian.
        AudioFormat f = new AudioFormat(44100f, 16, 2, true, false);
        // Each frame takes 4 bytes, 2 per channel, so one second is 176400 bytes.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            // The amplitude of 12000 stays well inside the 16-bit range of ±32767.
            short s = (short) (Math.sin(2 * Math.PI * hz * i / 44100) * 12000);
            for (int c = 0; c < 2; c++) {
                // Little-endian order puts the low byte first and the high byte after it, and both
                // channels get the same sample.
                pcm[i * 4 + c * 2] = (byte) s;
                pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        // The stream's length is counted in frames, 44100, which is one second.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, 44100), AudioFileFormat.Type.WAVE, file.toFile());
    }
}
