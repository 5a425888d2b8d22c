/*
 * Drives the client half of the shared booted game through console lines (key presses, chat, "hud"
 * and "screen" dumps) with Game.run, and checks what those lines print. Several tests set static
 * PeldaLin or packet fields, or the player's health attributes, to force a state, and they restore
 * the fields in finally blocks because the game outlives each test. After each test the title
 * screen is reopened, so tests that need the world first call inGame. The last test renders three
 * block-entity renderers straight into a PoseStack and checks the pose their text is drawn with.
 */
package com.peldalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Key binds, chat interception, HUD layers, tooltips and the block-entity renderers. */
class ClientHudTest {

    /**
     * Game.boot returns the existing server once one has booted, so every test class in the JVM
     * shares one game.
     */
    @BeforeAll
    static void boot() throws Exception { Game.boot(); }

    // Back to the title screen, which the setup wizard stands in for while setup is needed (as at boot).
    @AfterEach
    void backToTitle() { Game.run("open title"); }

    // Escape until the game itself is shown (a screen may open its parent on the way out).
    static void inGame() {
        // The loop stops as soon as no screen is open, and it gives up after five presses, so a
        // screen that keeps reopening cannot hang the test.
        for (int i = 0; i < 5 && Minecraft.getInstance().screen != null; i++) Game.run("key ESCAPE");
    }

    @Test
    void tabOpensTheTwitchChatAndClosesIt() {
        inGame();
        // The message is stored before Tab is pressed, so the chat screen lists it when it opens.
        TwitchChatStore.add("spettatore", "ciao streamer");
        List<String> out = Game.run("key TAB", "screen");
        assertTrue(Game.has(out, "[screen] Chat Twitch"));
        assertTrue(Game.has(out, "spettatore: ciao streamer"));
        Game.run("key TAB");
        // A second Tab closes the chat screen instead of reopening it, and leaves no screen open.
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void cTogglesTheCooldownOverlay() {
        inGame();
        assertTrue(Game.has(Game.run("key C"), "[screen] Cooldown"));
        Game.run("key C");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void skipSongTypedInChatIsIntercepted() {
        // The mod answers the typed command itself, and the line never appears as the player's own
        // chat message "<Dev> !skip_song".
        List<String> out = Game.run("chat !skip_song");
        assertTrue(Game.has(out, "[!skip_song] Nessuna musica in riproduzione"));
        assertFalse(Game.has(out, "<Dev> !skip_song"));
    }

    @Test
    void heartsTakeTheLapColourAbove20Health() {
        var player = Game.player();
        // A base of 40 with health at 30 puts the player in the second lap of hearts.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        player.setHealth(30);
        try {
            inGame();
            List<String> out = Game.run("hud");
            // 30 health: the first lap of 10 vanilla hearts, then 5 orange ones over it.
            assertTrue(Game.has(out, "[sprite] minecraft:hud/heart/full x10"));
            assertTrue(Game.has(out, "[image] peldalin:textures/gui/heart_full_white.png tint #FF8C00 x5"));
            assertFalse(Game.has(out, "[health]"));
        } finally {
            // The player is shared with later tests, so the defaults of 20 are put back even when
            // an assertion fails.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20);
            player.setHealth(20);
        }
    }

    @Test
    void xpBarTakesTheColourSentByTheServer() {
        // The packet carries ARGB 0xFF33CC33, and the HUD reports the tint as its RGB part,
        // #33CC33, without the alpha.
        PacketDistributor.sendToPlayer(Game.player(), new XpBarColorPacket(0xFF33CC33));
        // Half progress makes the bar draw its progress texture.
        Game.player().experienceProgress = 0.5f;
        try {
            Game.ticks(1);
            assertTrue(Game.has(Game.run("hud"), "[image] peldalin:textures/gui/xp_bar_progress_white.png tint #33CC33"));
        } finally {
            // clientColor is static and would tint the bar in later tests, so it is reset to 0.
            XpBarColorPacket.clientColor = 0;
            Game.player().experienceProgress = 0;
        }
    }

    @Test
    void movementIsInvertedWhileInvertRuns() {
        inGame();
        double z = Game.player().getZ();
        // Invert lasts while invertExpiry is ahead of PeldaLin.tickTimeMs; one minute past it
        // covers this test, and 0 ends it.
        PeldaLin.invertExpiry = PeldaLin.tickTimeMs + 60_000;
        try {
            Game.run("key W");
            assertTrue(Game.player().getZ() < z, "forward walks backward");
        } finally {
            PeldaLin.invertExpiry = 0;
        }
    }

    @Test
    void recentCommandsShowOnTheHud() {
        // The command is logged before the HUD dump, so the overlay lists the user with the
        // command below it, indented by two spaces.
        TwitchCommandLog.add("spettatore", "!heal");
        inGame();
        List<String> out = Game.run("hud");
        assertTrue(Game.has(out, "spettatore") && Game.has(out, "  !heal"));
    }

    @Test
    void tooltipsShowIdAndUses() {
        // The given sword sits in the open inventory, and its tooltip shows the item id indented
        // by four spaces and the remaining uses.
        List<String> out = Game.run("give minecraft:iron_sword", "open inventory", "screen");
        assertTrue(Game.has(out, "    minecraft:iron_sword"));
        assertTrue(Game.has(out, "Usi rimasti: "));
    }

    @Test
    void blockEntityRenderersDrawTheirText() throws Exception {
        // The stream preview fetches its thumbnail over HTTP, as from Twitch.
        HttpServer thumbs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context on "/" answers every path with the same blank 320x180 PNG, so whatever size
        // the mod puts into the URL template still gets an image. The content length is the size
        // of the encoded bytes.
        thumbs.createContext("/", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        thumbs.start();
        PeldaLin.twitchIsOnline = true;
        PeldaLin.twitchViewerCount = 42;
        // Port 0 let the server pick a free port, which is read back here. The {width} and
        // {height} placeholders are left for the mod to fill in.
        PeldaLin.twitchThumbnailUrl = "http://127.0.0.1:" + thumbs.getAddress().getPort() + "/live-{width}x{height}.png";
        try {
            // The two uses on the viewer count block cycle its display mode twice before the other
            // blocks are placed next to it on the same row.
            Game.run("place peldalin:viewer_count_block 3 64 3", "use 3 64 3", "use 3 64 3", "place peldalin:clock_block 4 64 3",
                    "place peldalin:stream_preview_block 5 64 3", "place peldalin:chat_display_block 6 64 3",
                    "place peldalin:spotify_jukebox 7 64 3");
            TwitchChatStore.add("spettatore", "che bel blocco");
            // A word wider than the one-block panel, after a short one, is cut at the panel's edge.
            TwitchChatStore.add("pi", "ciao " + "a".repeat(40));
            List<String> out = List.of();
            // The thumbnail arrives asynchronously over HTTP, so the HUD is dumped every 50 ms, at
            // most 100 times (about five seconds), until the preview image shows its 320x180 size.
            for (int i = 0; i < 100 && !Game.has(out, "stream_preview (320x180)"); i++) {
                Thread.sleep(50);
                out = Game.run("hud");
            }
            assertTrue(Game.has(out, "[block] ViewerCountBlockEntity") && Game.has(out, "42"));
            assertTrue(Game.has(out, "[block] ClockBlockEntity"));
            assertTrue(Game.has(out, "[image] peldalin:dynamic/stream_preview (320x180)"));
            assertTrue(Game.has(out, "bel blocco"));
            // Some of the long word is drawn, but never all 40 letters.
            assertTrue(Game.has(out, "aaaa") && !Game.has(out, "a".repeat(40)));
            assertTrue(Game.has(out, "[block] SpotifyJukeboxBlockEntity"));
        } finally {
            // The twitch fields are static, so they are reset. The server is stopped, and the five
            // blocks are broken so later tests find those positions empty.
            PeldaLin.twitchIsOnline = false;
            PeldaLin.twitchThumbnailUrl = "";
            PeldaLin.twitchViewerCount = 0;
            thumbs.stop(0);
            Game.run("break 3 64 3", "break 4 64 3", "break 5 64 3", "break 6 64 3", "break 7 64 3");
        }
    }

    // The pose a block-entity renderer draws its text with, taken as it pops it.
    private static Matrix4f textPose(Consumer<PoseStack> render) {
        // A one-element array lets the anonymous PoseStack store a value that the lambda can see.
        // It stays null if the renderer never pops.
        Matrix4f[] pose = new Matrix4f[1];
        render.accept(new PoseStack() {
            @Override public void popPose() {
                // The pose is copied before super.popPose discards the top entry. Each pop
                // overwrites the slot, so the returned matrix is the pose in force at the last
                // pop.
                pose[0] = new Matrix4f(last().pose());
                super.popPose();
            }
        });
        return pose[0];
    }

    private static BlockState facing(Block block, Direction facing) {
        // setValue needs the block to carry the horizontal FACING property, which each block used
        // below is given here.
        return block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing);
    }

    @Test
    void blockEntityTextIsOnTheFrontAndReadsLeftToRight() {
        MultiBufferSource buffers = MultiBufferSource.recorder();
        for (Direction side : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            // The renderers are built with a null context and draw into the recorder, and textPose
            // records the pose they pop.
            List<Matrix4f> poses = List.of(
                    textPose(p -> new ClockBlockEntityRenderer(null).render(
                            new ClockBlockEntity(BlockPos.ZERO, facing(PeldaLin.CLOCK_BLOCK.get(), side)), 0, p, buffers, 0, 0)),
                    textPose(p -> new StreamPreviewBlockEntityRenderer(null).render(
                            new StreamPreviewBlockEntity(BlockPos.ZERO, facing(PeldaLin.STREAM_PREVIEW_BLOCK.get(), side)), 0, p, buffers, 0, 0)),
                    textPose(p -> new ViewerCountBlockEntityRenderer(null).render(
                            new ViewerCountBlockEntity(BlockPos.ZERO, facing(PeldaLin.VIEWER_COUNT_BLOCK.get(), side)), 0, p, buffers, 0, 0)));
            for (Matrix4f pose : poses) {
                // The text starts just outside the face the block looks toward.
                Vector3f at = pose.transformPosition(new Vector3f());
                // With the step of the side, the origin lands 0.002 outside the face. For NORTH
                // (step z = -1) that is x = 0.5 and z = 0.5 - 0.502 = -0.002. For EAST (step x =
                // 1) it is x = 1.002 and z = 0.5.
                assertEquals(0.5f + 0.502f * side.getStepX(), at.x(), 1e-3f, side + " x");
                assertEquals(0.5f + 0.502f * side.getStepZ(), at.z(), 1e-3f, side + " z");
            }
        }
        // The stand-in's camera keeps the identity rotation, looking north, so the label must run toward east (+X).
        Matrix4f label = textPose(p -> new SpotifyJukeboxBlockEntityRenderer(null).render(
                new SpotifyJukeboxBlockEntity(BlockPos.ZERO, PeldaLin.SPOTIFY_JUKEBOX_BLOCK.get().defaultBlockState()), 0, p, buffers, 0, 0));
        // A positive x for the transformed +X axis means the label's text advances toward east
        // rather than being flipped.
        assertTrue(label.transformDirection(new Vector3f(1, 0, 0)).x() > 0, "the jukebox label is mirrored");
    }
}
