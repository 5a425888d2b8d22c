/*
 * Wires the mod's client side into the game. On the mod bus it registers block entity renderers,
 * menu screens and two key mappings. On the game bus it reacts to ticks, chat, tooltips, HUD
 * layers and screen initialisation. The key mappings are the state the two buses share: they are
 * created during registration and polled on every client tick to toggle the chat and cooldown
 * screens. HUD handlers read values held in PeldaLin, XpBarColorPacket and TwitchCommandLog, then
 * either draw over a vanilla layer or cancel it and draw a replacement, while the screen handlers
 * find vanilla buttons by label or translation key and add, hide, move or relabel them.
 */
package com.peldalin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Lato CLIENT di PeldaLin: renderer, screen, tasti e hook della GUI.
 */
public class PeldaLinClient {

   // onRegisterKeyMappings() scrive i valori reali; ClientEvents.onClientTick() li legge.
   public static KeyMapping cooldownKey;
   /**
    * Both mappings stay null until key registration runs, which is why the tick handler checks
    * them before using them.
    */
   public static KeyMapping openChatKey;

   // ════════════════════════════════════════════════════════════════════════
   // BUS MOD: registrazione renderer, screen dei menu e tasti.
   // ════════════════════════════════════════════════════════════════════════
   @EventBusSubscriber(modid = "peldalin", bus = EventBusSubscriber.Bus.MOD,
                       value = Dist.CLIENT)
   public static class KeyBindings {

      /**
       * Each block entity type held in PeldaLin gets its renderer constructor here. The audio
       * player is initialised in the same pass, so its setup happens when renderers are
       * registered.
       */
      @SubscribeEvent
      public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
         event.registerBlockEntityRenderer(PeldaLin.VIEWER_COUNT_BE_TYPE.get(),   ViewerCountBlockEntityRenderer::new);
         event.registerBlockEntityRenderer(PeldaLin.STREAM_PREVIEW_BE_TYPE.get(), StreamPreviewBlockEntityRenderer::new);
         event.registerBlockEntityRenderer(PeldaLin.CLOCK_BE_TYPE.get(),          ClockBlockEntityRenderer::new);
         event.registerBlockEntityRenderer(PeldaLin.SPOTIFY_JUKEBOX_BE_TYPE.get(),SpotifyJukeboxBlockEntityRenderer::new);
         event.registerBlockEntityRenderer(PeldaLin.TWITCH_CHAT_BE_TYPE.get(),    TwitchChatBlockEntityRenderer::new);
         YouTubeAudioPlayer.init();
      }

      // Registrazione degli screen dei menu.
      @SubscribeEvent
      public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
         // Each factory receives the menu, the player inventory and the title, and builds the
         // matching screen. The menu types must already be registered, since get() is called here.
         event.register(PeldaLin.GEM_FORGE_MENU_TYPE.get(),
                 (menu, inv, title) -> new GemForgeScreen(menu, inv, title));
         event.register(PeldaLin.BACKPACK_MENU_TYPE.get(),
                 (menu, inv, title) -> new BackpackScreen(menu, inv, title));
      }

      // Tasti di scorciatoia: TAB apre la chat Twitch, C l'overlay dei cooldown.
      @SubscribeEvent
      public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
         // Both mappings share one category key, so they appear together in the controls list. The
         // defaults are TAB and C, and the player can rebind them.
         openChatKey = new KeyMapping("key.peldalin.openchat",
               InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_TAB, "key.categories.peldalin");
         cooldownKey = new KeyMapping("key.peldalin.cooldown",
               InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.peldalin");
         // Registering hands the mappings to the game, which fills the click counters that
         // onClientTick drains.
         event.register(openChatKey);
         event.register(cooldownKey);
      }
   }

   // ════════════════════════════════════════════════════════════════════════
   // BUS GAME: hook lato client (tick, tooltip, overlay GUI, input, schermate).
   // ════════════════════════════════════════════════════════════════════════
   @EventBusSubscriber(modid = "peldalin", value = Dist.CLIENT)
   public static class ClientEvents {

      // Finché l'effetto di inversione è attivo, avanti/indietro e sinistra/destra sono scambiati.
      @SubscribeEvent
      public static void onMovementInputUpdate(MovementInputUpdateEvent event) {
         // Both values come from PeldaLin; the swap holds only while the current time is strictly
         // before the expiry, so an expiry of zero or in the past leaves input untouched.
         if (PeldaLin.tickTimeMs < PeldaLin.invertExpiry) {
            // Negating each impulse keeps its size, so speed is unchanged and only direction is
            // mirrored. Both axes are flipped, so diagonal input is mirrored too.
            event.getInput().forwardImpulse = -event.getInput().forwardImpulse;
            event.getInput().leftImpulse    = -event.getInput().leftImpulse;
         }
      }

      /**
       * Runs after each client tick. It advances the preview and proximity audio only while a
       * world is loaded, but key handling below does not depend on a loaded world.
       */
      @SubscribeEvent
      public static void onClientTick(ClientTickEvent.Post event) {
         Minecraft mc = Minecraft.getInstance();
         if (mc.level != null) {
            StreamPreviewManager.tick();
            YouTubeAudioPlayer.tickProximity();
         }

         KeyMapping ocKey = PeldaLinClient.openChatKey;
         KeyMapping cdKey = PeldaLinClient.cooldownKey;
         // The mappings are null before registration has run, and returning early avoids a null
         // dereference during start-up.
         if (ocKey == null || cdKey == null) return;

         // Each consumeClick call takes one queued press, so the loop handles every press since
         // the last tick; two presses in one tick open the screen and then close it. The key opens
         // its screen only when no screen is shown, and closes it only when its own screen is on
         // top.
         while (ocKey.consumeClick()) {
            if (mc.screen instanceof TwitchChatScreen) {
               mc.setScreen(null);
            } else if (mc.screen == null) {
               mc.setScreen(new TwitchChatScreen());
            }
         }
         // Same toggle rule as above, applied to the cooldown overlay. A press while any other
         // screen is open is consumed and ignored.
         while (cdKey.consumeClick()) {
            if (mc.screen instanceof CooldownOverlayScreen) {
               mc.setScreen(null);
            } else if (mc.screen == null) {
               mc.setScreen(new CooldownOverlayScreen());
            }
         }
      }

      // Intercetta il comando !skip_song digitato in chat e ferma subito la musica corrente.
      // setCanceled(true) impedisce l'invio al server — il comando non appare in chat.
      @SubscribeEvent
      public static void onClientChat(ClientChatEvent event) {
         // The message is trimmed and compared ignoring case, so " !SKIP_SONG " also matches. Any
         // other message passes through untouched.
         String msg = event.getMessage().trim();
         if (msg.equalsIgnoreCase("!skip_song")) {
            if (YouTubeAudioPlayer.isPlaying()) {
               // Only the PeldaLin.pendingMusicStop flag is raised here; no stop call is made in
               // this handler.
               PeldaLin.pendingMusicStop = true;
               PeldaLin.addMessage("§e⏭ §f[Skip] §eCanzone skippata!");
            } else {
               PeldaLin.addMessage("§7[!skip_song] Nessuna musica in riproduzione");
            }
            // The event is cancelled in both branches, so the command is never sent, even when
            // nothing is playing.
            event.setCanceled(true);
         }
      }

      // Overlay comandi Twitch: mostra gli ultimi comandi in basso a destra, sbiaditi con l'età.
      @SubscribeEvent
      public static void onRenderGui(RenderGuiEvent.Post event) {
         Minecraft mc = Minecraft.getInstance();
         if (mc.level == null) return;
         // The overlay is drawn over the plain HUD and over the mod's own chat and cooldown
         // screens; any other open screen suppresses it.
         if (mc.screen != null && !(mc.screen instanceof TwitchChatScreen)
                               && !(mc.screen instanceof CooldownOverlayScreen)) return;

         List<TwitchCommandLog.Entry> visible = TwitchCommandLog.getVisible();
         if (visible.isEmpty()) return;

         GuiGraphics g = event.getGuiGraphics();
         // The current time comes from System.currentTimeMillis, so entry timestamps must be on
         // the same wall clock for the ages below to make sense.
         long now    = System.currentTimeMillis();
         int  lineH  = 11;

         int scaledW = mc.getWindow().getGuiScaledWidth();
         int scaledH = mc.getWindow().getGuiScaledHeight();
         // Rows are stacked upward from 48 px above the bottom edge. With 3 entries at 11 px and a
         // scaled height of 240, baseY is 240 - 48 - 33 = 159, and the rows sit at 159, 170 and
         // 181.
         int baseY   = scaledH - 48 - visible.size() * lineH; // 48px sopra il bordo inferiore
         int margin  = 4;

         for (int i = 0; i < visible.size(); i++) {
            TwitchCommandLog.Entry e   = visible.get(i);
            long                   age = now - e.timestampMs();
            int userColor, cmdColor, bgColor;
            // There are three brightness steps: full colours under 50 s, dimmer ones from 50 s up
            // to just under 57 s, then the faintest. The background alpha drops in step, through
            // 0x50, 0x30 and 0x18.
            if (age < 50_000L) {
               userColor = 0xFFAA55FF;
               cmdColor  = 0xFFFFFFFF;
               bgColor   = 0x50000000;
            } else if (age < 57_000L) {
               userColor = 0xFF7744BB;
               cmdColor  = 0xFFAAAAAA;
               bgColor   = 0x30000000;
            } else {
               userColor = 0xFF443366;
               cmdColor  = 0xFF666666;
               bgColor   = 0x18000000;
            }

            int y     = baseY + i * lineH;
            // The measured width includes the two-space separator, so right-aligning by rowW
            // leaves exactly margin px between the whole row and the right edge.
            int rowW  = mc.font.width(e.username() + "  " + e.cmd());
            int x = scaledW - rowW - margin;
            // The background box pads 2 px on each side and spans y-1 to y+9, which encloses one
            // line of text.
            g.fill(x - 2, y - 1, x + rowW + 2, y + 9, bgColor);
            g.drawString(mc.font, Component.literal(e.username()), x, y, userColor, true);
            int uw = mc.font.width(e.username());
            // The command text starts exactly where the username ends, so the two parts together
            // take up rowW pixels.
            g.drawString(mc.font, Component.literal("  " + e.cmd()), x + uw, y, cmdColor, true);
         }
      }

      // ── Barra XP custom colorata ────────────────────────────────────────
      private static final ResourceLocation XP_BAR_WHITE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/xp_bar_progress_white.png");
      /**
       * The white texture is tinted with the received colour and the glare is drawn untinted over
       * it; both are blitted as 182x5 images.
       */
      private static final ResourceLocation XP_BAR_GLARE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/xp_bar_progress_glare.png");

      // ── Cuori custom colorati oltre i 20 punti vita ─────────────────────
      private static final ResourceLocation HEART_CONTAINER_SPRITE =
              ResourceLocation.withDefaultNamespace("hud/heart/container");
      /**
       * The vanilla full and half sprites are used for any lap whose colour entry is -1.
       */
      private static final ResourceLocation HEART_FULL_SPRITE =
              ResourceLocation.withDefaultNamespace("hud/heart/full");
      private static final ResourceLocation HEART_HALF_SPRITE =
              ResourceLocation.withDefaultNamespace("hud/heart/half");
      /**
       * The white heart textures are tinted with a lap colour; the glare textures below are then
       * drawn over them without tint.
       */
      private static final ResourceLocation HEART_FULL_WHITE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/heart_full_white.png");
      private static final ResourceLocation HEART_HALF_WHITE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/heart_half_white.png");
      private static final ResourceLocation HEART_FULL_GLARE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/heart_full_glare.png");
      private static final ResourceLocation HEART_HALF_GLARE =
              ResourceLocation.fromNamespaceAndPath("peldalin", "textures/gui/heart_half_glare.png");

      // Colore di ogni giro da 20 mezzi cuori (10 cuori); -1 = sprite vanilla.
      private static final int[] LAP_RGB = {
              -1, 0xFF8C00, 0xFFD800, 0xAA55FF
      };

      // Oltre 20 punti vita (o vita massima oltre 20) sostituisce la barra vanilla
      // con un'unica fila di 10 cuori: ogni giro completo sta sotto, quello in
      // corso sopra col colore del proprio giro (massimo 80 punti).
      @SubscribeEvent
      public static void onRenderHealthLayer(RenderGuiLayerEvent.Pre event) {
         // Only the player health layer is handled; every other layer returns at once and renders
         // normally.
         if (!event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)) return;
         Minecraft mc = Minecraft.getInstance();
         LocalPlayer player = mc.player;
         // When there is no player, or the game mode cannot hurt the player, the handler returns
         // before cancelling, so the vanilla layer decides what to draw.
         if (player == null || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) return;
         float hp = player.getHealth();
         float max = (float) player.getAttributeValue(Attributes.MAX_HEALTH);
         // Replacement starts only when the current or the maximum health is above 20. At 20/20 or
         // below, the vanilla bar is used.
         if (max <= 20.0F && hp <= 20.0F) return; // fino a 20: resta vanilla

         // Cancelling stops the vanilla health layer, so the hearts below are the only ones drawn.
         event.setCanceled(true);
         GuiGraphics g = event.getGuiGraphics();
         int x = g.guiWidth() / 2 - 91;
         // leftHeight is the gui's running offset for left-side HUD rows. y is taken from it, and
         // it is then raised by 10 to reserve one row, so later left-side elements stack above
         // this one.
         int y = g.guiHeight() - mc.gui.leftHeight;
         mc.gui.leftHeight += 10;

         // Health is rounded up to whole half hearts and capped at 80, which is four laps of 20.
         // For example, hp 44.3 gives 45.
         int halfHearts = Math.max(0, Math.min(Mth.ceil(hp), 80));
         // Dividing (halfHearts - 1) by 20 keeps an exact multiple of 20 in its own lap: 20 gives
         // lap 0, 21 gives lap 1 and 80 gives lap 3. At 0 health, Java's truncating division gives
         // 0, and max keeps the result non-negative.
         int lap    = Math.max(0, (halfHearts - 1) / 20); // 0..3
         // Example: 45 half hearts give lap 2 and over 5, so a full row in LAP_RGB[1] sits under
         // two and a half hearts in LAP_RGB[2]. At 21, a vanilla full row lies under one half
         // heart in LAP_RGB[1].
         int over   = halfHearts - lap * 20;              // mezzi cuori nel giro corrente

         for (int i = 0; i < 10; i++) {
            // All ten empty containers are drawn first, 8 px apart so the 9 px sprites overlap by
            // one pixel, and the filled hearts are drawn on top of them.
            g.blitSprite(HEART_CONTAINER_SPRITE, x + i * 8, y, 9, 9);
         }
         // From lap 1 upward, a complete row in the previous lap's colour fills the background, so
         // the unfilled positions of the current lap still show that colour.
         if (lap >= 1) drawHeartsRow(g, x, y, 20, LAP_RGB[lap - 1]); // giro completo sotto
         drawHeartsRow(g, x, y, over, LAP_RGB[lap]);                 // giro corrente sopra
      }

      // Disegna fino a 20 mezzi cuori: rgb < 0 usa gli sprite vanilla, altrimenti
      // la texture bianca tinta col colore e sopra il riflesso.
      private static void drawHeartsRow(GuiGraphics g, int x, int y, int halves, int rgb) {
         // halves is capped at 20, so at most ten hearts are drawn. For example, 5 halves give two
         // full hearts and a half heart in the third slot, at x + 16.
         int full = Math.min(halves, 20) / 2;
         boolean half = Math.min(halves, 20) % 2 == 1;
         if (rgb < 0) {
            for (int i = 0; i < full; i++) {
               g.blitSprite(HEART_FULL_SPRITE, x + i * 8, y, 9, 9);
            }
            if (half) g.blitSprite(HEART_HALF_SPRITE, x + full * 8, y, 9, 9);
         } else {
            // Blending is enabled for the tint pass so that the textures' transparency shows.
            RenderSystem.enableBlend();
            // The 0xRRGGBB value is split into channels scaled to 0..1; for example, 0x336699
            // becomes 0.2, 0.4 and 0.6.
            g.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
            for (int i = 0; i < full; i++) g.blit(HEART_FULL_WHITE, x + i * 8, y, 0, 0, 9, 9, 9, 9);
            if (half) g.blit(HEART_HALF_WHITE, x + full * 8, y, 0, 0, 9, 9, 9, 9);
            // The colour is reset to white before the glare pass so the highlights are drawn
            // untinted; it must not stay tinted, because later GUI drawing shares this colour
            // state.
            g.setColor(1f, 1f, 1f, 1f);
            for (int i = 0; i < full; i++) g.blit(HEART_FULL_GLARE, x + i * 8, y, 0, 0, 9, 9, 9, 9);
            if (half) g.blit(HEART_HALF_GLARE, x + full * 8, y, 0, 0, 9, 9, 9, 9);
            // Blend is switched off again, leaving render state as it was before the tint pass.
            RenderSystem.disableBlend();
         }
      }

      // Barra XP tinta col colore ricevuto da XpBarColorPacket (0 = barra vanilla).
      @SubscribeEvent
      public static void onRenderXpBarLayer(RenderGuiLayerEvent.Post event) {
         // Runs after the vanilla experience bar, so the tinted fill is drawn over it.
         if (!event.getName().equals(VanillaGuiLayers.EXPERIENCE_BAR)) return;
         int argb = XpBarColorPacket.clientColor;
         // A colour of 0 means no tint has been received, so the vanilla bar stays as it was
         // drawn.
         if (argb == 0) return;
         Minecraft mc = Minecraft.getInstance();
         if (mc.player == null || mc.gameMode == null || !mc.gameMode.hasExperience()) return;
         GuiGraphics g = event.getGuiGraphics();
         int barX = g.guiWidth() / 2 - 91;
         // Same position as the vanilla bar: 91 px left of the centre (half of 182) and 29 px
         // above the bottom.
         int barY = g.guiHeight() - 32 + 3;
         // Progress from 0 to 1 is scaled by 183 and capped at 182, the texture width. For
         // example, 0.5 gives 91 px, and 1.0 gives 183, which is clamped to 182.
         int filled = Math.min((int) (mc.player.experienceProgress * 183.0F), 182);
         // Empty progress draws nothing, which also avoids a zero-width blit.
         if (filled <= 0) return;
         float r  = ((argb >> 16) & 0xFF) / 255f;
         float gr = ((argb >> 8) & 0xFF) / 255f;
         float b  = (argb & 0xFF) / 255f;
         RenderSystem.enableBlend();
         g.setColor(r, gr, b, 1f);
         // Only the first filled columns of the 182x5 texture are copied, so the tinted part grows
         // from left to right with progress.
         g.blit(XP_BAR_WHITE, barX, barY, 0, 0, filled, 5, 182, 5);
         g.setColor(1f, 1f, 1f, 1f);
         g.blit(XP_BAR_GLARE, barX, barY, 0, 0, filled, 5, 182, 5);
         RenderSystem.disableBlend();
      }

      // ── Tooltip item ──────────────────────────────────────────────────────
      @SubscribeEvent
      public static void onItemTooltip(ItemTooltipEvent event) {
         ItemStack stack = event.getItemStack();
         // The registry key gives the "namespace:path" id, which is used both as the grey tooltip
         // line and as the lookup key into the custom durability map.
         String itemId = BuiltInRegistries.ITEM
                 .getKey(stack.getItem()).toString();
         // Riga id "namespace:item" (in grigio) su OGNI item.
         event.getToolTip().add(Component.literal(itemId)
                 .withStyle(s -> s.withColor(0x555555)));
         // An item with a gem gains two lines: one with the gem's short name inside the translated
         // label, and one with its effect text.
         GemType appliedGem = GemType.fromStack(stack);
         if (appliedGem != null) {
            event.getToolTip().add(Component.translatable("client.peldalin.tooltip_gem",
                    Component.translatable("gem.peldalin.short_" + appliedGem.getId())));
            event.getToolTip().add(Component.translatable(appliedGem.getEffectKey()));
         }
         // Non-damageable items stop here, so only damageable items get the uses line.
         if (!stack.isDamageableItem()) return;
         Integer configMax = PeldaLin.getCustomDurability().get(itemId);
         // tooltip "usi: N/M" con colore dinamico: verde >50%, giallo >20%, rosso altrimenti.
         // La durabilità da config vale solo per item senza gemma.
         boolean hasGem = GemType.fromStack(stack) != null;
         // A configured maximum replaces the item's own maximum only when the item has no gem and
         // its id has an entry; otherwise getMaxDamage is used.
         int max = (!hasGem && configMax != null) ? configMax : stack.getMaxDamage();
         int remaining = max - stack.getDamageValue();
         // Remaining uses are compared with the chosen maximum. With max 100, 60 shows green, 30
         // shows yellow, and 20 shows red because the test is strictly greater than 20.
         int color = remaining > max * 0.5f ? 0x55FF55
                   : remaining > max * 0.2f ? 0xFFFF55
                   : 0xFF5555;
         event.getToolTip().add(Component.translatable("client.peldalin.tooltip_uses")
                 .withStyle(s -> s.withColor(0xAAAAAA))
                 .append(Component.literal(remaining + " / " + max)
                         .withStyle(s -> s.withColor(color))));
      }

      private static String capitalize(String s) {
         if (s == null || s.isEmpty()) return s;
         return Character.toUpperCase(s.charAt(0)) + s.substring(1);
      }

      // Translation key di un bottone (indipendente dalla lingua); se il
      // contenuto non è traducibile, il testo visibile.
      private static String tKey(Button btn) {
         // Translatable contents yield their key, so the comparisons in onScreenInit match in any
         // language; other contents fall back to the visible text.
         if (btn.getMessage().getContents() instanceof TranslatableContents tc) {
            return tc.getKey();
         }
         return btn.getMessage().getString();
      }

      /**
       * Runs after any screen finishes init, and each branch handles one vanilla screen type; a
       * screen that matches none of them is left unchanged.
       */
      @SubscribeEvent
      public static void onScreenInit(ScreenEvent.Init.Post event) {
         Screen screen = event.getScreen();
         Minecraft client = Minecraft.getInstance();

         // Impostazioni → bottone hub PeldaLin sopra "Fatto".
         if (screen instanceof OptionsScreen) {
            // Init.Post fires again on resize, so an existing hub button is detected by label and
            // not added twice; "Audio" is excluded so the other PeldaLin button does not count.
            boolean alreadyAdded = screen.children().stream().anyMatch(e ->
                  e instanceof Button b && (b.getMessage().getString().contains("PeldaLin")
                           && !b.getMessage().getString().contains("Audio")));
            if (alreadyAdded) return;
            // The done button is found by its visible label, compared in lower case across a few
            // languages, and the first match wins.
            Button doneBtn = null;
            for (GuiEventListener element : screen.children()) {
               if (!(element instanceof Button btn)) continue;
               String txt = btn.getMessage().getString().toLowerCase();
               if (txt.equals("fatto") || txt.equals("done")
                       || txt.equals("fertig") || txt.equals("hecho")
                       || txt.equals("ok")) {
                  doneBtn = btn; break;
               }
            }
            // Nessun "Fatto" riconosciuto: usa il bottone più in basso.
            if (doneBtn == null) {
               // Fallback: the button with the greatest y, which is the lowest one on screen.
               // Because the test is strictly greater, a tie keeps the first button found.
               int maxY = -1;
               for (GuiEventListener element : screen.children()) {
                  if (element instanceof Button btn && btn.getY() > maxY) {
                     maxY = btn.getY();
                     doneBtn = btn;
                  }
               }
            }
            if (doneBtn == null) return;
            // The hub button copies the done button's x and width and sits 24 px above it at 20 px
            // high, leaving 4 px between the two.
            event.addListener(Button.builder(Component.translatable("client.peldalin.options_hub"),
                  btn -> client.setScreen(new PeldaLinOptionsScreen(screen)))
                  .bounds(doneBtn.getX(), doneBtn.getY() - 24, doneBtn.getWidth(), 20)
                  .build());
            return;

         // Menu audio vanilla → bottone PeldaLin Audio (musica YouTube)
         } else if (screen instanceof SoundOptionsScreen) {
            // Detecting the button by its label keeps a re-initialised sound screen from getting a
            // second copy.
            boolean alreadyAdded = screen.children().stream().anyMatch(e ->
                  e instanceof Button b && b.getMessage().getString().contains("PeldaLin Audio"));
            if (alreadyAdded) return;
            Button doneBtn = null;
            for (GuiEventListener element : screen.children()) {
               if (!(element instanceof Button btn)) continue;
               String txt = btn.getMessage().getString().toLowerCase();
               if (txt.equals("fatto") || txt.equals("done")
                       || txt.equals("fertig") || txt.equals("hecho")
                       || txt.equals("ok")) {
                  doneBtn = btn; break;
               }
            }
            // Unlike the options branch, there is no lowest-button fallback here: without a
            // recognised done label, no button is added.
            if (doneBtn == null) return;
            event.addListener(Button.builder(Component.translatable("client.peldalin.audio_btn"),
                  btn -> client.setScreen(new YouTubeAudioSetupScreen(screen)))
                  .bounds(doneBtn.getX(), doneBtn.getY() - 24, doneBtn.getWidth(), 20)
                  .build());
            return; // fine di questo branch

         // Credits vanilla → MeiLandingScreen, che alla chiusura richiama onClose dei credits.
         } else if (screen instanceof CreditsAndAttributionScreen creditsScreen) {
            // The credits screen is replaced as soon as it is built. Passing its onClose lets the
            // landing screen hand control back through the credits screen's own close logic.
            client.setScreen(new MeiLandingScreen(creditsScreen::onClose));

         // Pausa: nasconde "Invia feedback", porta "Segnala bug" (62% della riga)
         // e "Opzioni" sulla seconda riga e sposta "Torna al menu" al posto di
         // "Opzioni". I bottoni sono riconosciuti per translation key.
         } else if (screen instanceof PauseScreen) {
            // Buttons are matched by translation key, and "menu.quit" is accepted as an
            // alternative for the return button. Any button not found stays null, and the steps
            // that need it are skipped.
            Button sendFeedback = null, reportBugs = null, options = null,
                   shareLan = null, returnToMenu = null;
            for (GuiEventListener element : screen.children()) {
               if (!(element instanceof Button btn)) continue;
               String key = tKey(btn);
               if (key.equals("menu.sendFeedback")) { sendFeedback = btn; continue; }
               if (key.equals("menu.reportBugs"))   { reportBugs = btn; continue; }
               if (key.equals("menu.options"))      { options = btn; continue; }
               if (key.equals("menu.shareToLan"))   { shareLan = btn; continue; }
               if (key.equals("menu.returnToMenu") || key.equals("menu.quit")) { returnToMenu = btn; continue; }
            }
            if (sendFeedback != null) {
               // Hiding only makes the button invisible. It stays in the screen's list, and its
               // position is still read below.
               sendFeedback.visible = false;
            }
            if (returnToMenu != null) {
               returnToMenu.setMessage(Component.translatable("client.peldalin.return_menu"));
            }
            if (sendFeedback != null && reportBugs != null && options != null) {
               int leftX = sendFeedback.getX();
               int rightX = reportBugs.getX();
               int row2Y = sendFeedback.getY();
               int row3Y = options.getY();
               int optOrigX = options.getX();
               int optOrigW = options.getWidth();
               // Worked example with assumed widths: send feedback at x 0 and 98 wide, and report
               // bugs at x 102 and 98 wide, give a row of 200 and a gap of 4. The left button then
               // gets 124 px and the right one 200 - 124 - 4 = 72 px.
               int totalRowWidth = (rightX + reportBugs.getWidth()) - leftX;
               int gap = rightX - (leftX + sendFeedback.getWidth());
               int newLeftWidth = totalRowWidth * 62 / 100;
               int newRightWidth = totalRowWidth - newLeftWidth - gap;

               // Report bugs moves into the hidden feedback button's place and widens, and options
               // moves up beside it, keeping the original gap between them.
               reportBugs.setPosition(leftX, row2Y);
               reportBugs.setWidth(newLeftWidth);
               options.setPosition(leftX + newLeftWidth + gap, row2Y);
               options.setWidth(newRightWidth);

               if (returnToMenu != null) {
                  // The return button takes the position and width that options had, which were
                  // captured before options moved.
                  returnToMenu.setPosition(optOrigX, row3Y);
                  returnToMenu.setWidth(optOrigW);
               }
            }

         // Schermata titolo: wizard di setup se serve, altrimenti il bottone
         // Realms viene sostituito dal link al canale Twitch configurato.
         } else if (screen instanceof TitleScreen) {
            // When setup is needed, the title screen is replaced by the wizard and nothing else on
            // it is changed.
            if (PeldaLin.setupNeeded) {
               client.setScreen(new SetupWizardScreen());
               return;
            }
            Button realms = null;
            for (GuiEventListener element : screen.children()) {
               if (!(element instanceof Button btn)) continue;
               if (tKey(btn).equals("menu.online")) { realms = btn; break; }
            }
            // If no button has the key "menu.online", the title screen is left as it is.
            if (realms == null) { return; }
            final int btnX = realms.getX();
            final int btnY = realms.getY();
            final int btnW = realms.getWidth();
            final int btnH = realms.getHeight();
            // The button is hidden before the channel check, so with no channel configured its
            // slot stays empty.
            realms.visible = false;
            String channel = PeldaLin.getChannel();
            if (channel == null || channel.isEmpty()) return;
            final String twitchUrl = "https://www.twitch.tv/" + channel;
            final Component btnText = Component.literal("🎮  twitch.tv/" + channel)
                  .withStyle(s -> s.withColor(TextColor.fromRgb(0xAA55FF)));
            // The new button takes the hidden button's bounds and, when clicked, opens the URL
            // built from the channel name through the platform's URI opener.
            event.addListener(Button.builder(btnText, b ->
                  Util.getPlatform().openUri(URI.create(twitchUrl)))
                  .bounds(btnX, btnY, btnW, btnH).build());
         }
      }
   }
}
