// Stand-in for the game's class (Minecraft 1.21.1): a kind of menu and how to make one.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x6 =
            Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace("generic_9x6"), new MenuType<>(ChestMenu::sixRows));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    /** Makes the menu the way the client does when the server opens it. */
    public T create(int containerId, Inventory playerInventory) { return constructor.create(containerId, playerInventory); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.MENU.getKey(this)); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory playerInventory);
    }
}
