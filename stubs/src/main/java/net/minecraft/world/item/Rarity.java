// Stand-in for the game's enum (Minecraft 1.21.1): how rare an item is (colours its name).
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, RARE, EPIC }
