// Stand-in for the game's interface (Minecraft 1.21.1): a few ints a menu keeps in sync (progress bars...).
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
