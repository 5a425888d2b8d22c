// Stand-in for the game's class (Minecraft 1.21.1): a container screen; draws background, labels and the items in the menu's slots, and clicks its slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = imageHeight - 94;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Component playerInventoryTitle = I18n.vanilla("container.inventory");

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().translate((float) leftPos, (float) topPos, 0f);
        renderLabels(g, mouseX, mouseY);
        g.pose().popPose();
        renderSlots(g);
    }

    /**
     * Stand-in: each slot with an item, and each empty slot that is not the player's inventory, as
     * "[slot N] item xCount" where it is, each item followed by its tooltip (as if hovered in turn).
     */
    protected void renderSlots(GuiGraphics g) {
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot.hasItem() || !(slot.container instanceof Inventory)) renderStack("slot " + i, slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        if (!menu.getCarried().isEmpty()) renderStack("carried", menu.getCarried(), minecraft.mouseX, minecraft.mouseY);
    }

    /** Stand-in helper: one stack drawn at x, y, with its tooltip lines below it. */
    protected void renderStack(String label, ItemStack stack, int x, int y) {
        GuiGraphics.record("[" + label + "] " + (stack.isEmpty() ? "empty" : BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount()), x, y, 16, 16);
        if (!stack.isEmpty()) getTooltipFromItem(minecraft, stack).forEach(line -> GuiGraphics.record("    " + line.getString()));
    }

    /** Stand-in helper for the launcher's `click slot N`: the middle of the slot; null if there is no such slot. */
    public int[] slotMiddle(int index) {
        if (index < 0 || index >= menu.slots.size()) return null;
        Slot slot = menu.slots.get(index);
        return new int[] {leftPos + slot.x + 8, topPos + slot.y + 8};
    }

    /** A click on a slot picks up or puts down (with Shift: moves the stack across), as the server is told. */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (mouseX >= leftPos + slot.x && mouseX < leftPos + slot.x + 16 && mouseY >= topPos + slot.y && mouseY < topPos + slot.y + 16) {
                minecraft.gameMode.handleInventoryMouseClick(menu.containerId, i, button,
                        hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP, minecraft.player);
                return true;
            }
        }
        return false;
    }

    /** Closing tells the server, which ends the menu (the stack on the cursor goes back to the player). */
    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** Tooltips are recorded with every slot's item (renderSlots), so the hovered one adds nothing. */
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {}

    /** The inventory key closes a container screen, as Escape does. */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (!minecraft.options.keyInventory.matches(keyCode, scanCode)) return false;
        onClose();
        return true;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public T getMenu() { return menu; }
}
