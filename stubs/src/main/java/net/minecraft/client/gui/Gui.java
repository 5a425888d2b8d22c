// Stand-in for the game's class (Minecraft 1.21.1): the in-game HUD; draws the vanilla layers into the recorder and posts the NeoForge GUI events.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws only the health, food and experience layers, and only when the game mode can hurt the
 * player, whereas the game's HUD draws many more layers such as the hotbar and crosshair; food and
 * experience become recorded text lines, and no RenderGuiEvent.Pre is posted.
 */
public class Gui {
    private final Minecraft minecraft;
    /** Height taken by the rows stacked above the hotbar on the left (hearts, armor). */
    public int leftHeight;
    public int rightHeight;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** One HUD frame: each vanilla layer (cancellable by RenderGuiLayerEvent.Pre), then RenderGuiEvent.Post. */
    public void render(GuiGraphics g) {
        leftHeight = 39;
        rightHeight = 39;
        LocalPlayer player = minecraft.player;
        boolean survival = player != null && minecraft.gameMode != null && minecraft.gameMode.canHurtPlayer();
        if (survival) {
            layer(VanillaGuiLayers.PLAYER_HEALTH, g, () -> {
                int halves = (int) Math.ceil(player.getHealth());
                GuiGraphics.record("[health] " + player.getHealth() + "/" + player.getMaxHealth());
                for (int i = 0; i < Math.ceil(player.getMaxHealth() / 2); i++) g.blitSprite(sprite("hud/heart/container"), 0, 0, 9, 9);
                for (int i = 0; i < halves / 2; i++) g.blitSprite(sprite("hud/heart/full"), 0, 0, 9, 9);
                if (halves % 2 == 1) g.blitSprite(sprite("hud/heart/half"), 0, 0, 9, 9);
                leftHeight += 10;
            });
            layer(VanillaGuiLayers.FOOD_LEVEL, g, () ->
                    GuiGraphics.record("[food] " + player.getFoodData().getFoodLevel() + "/20"));
            layer(VanillaGuiLayers.EXPERIENCE_BAR, g, () -> GuiGraphics.record("[xp] level "
                    + player.experienceLevel + ", " + (int) (player.experienceProgress * 100) + "%"));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
    }

    private static ResourceLocation sprite(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private void layer(ResourceLocation name, GuiGraphics g, Runnable vanilla) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(name, g)).isCanceled()) return;
        vanilla.run();
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(name, g));
    }
}
