// Stand-in for the game's record (Minecraft 1.21.1): a kind of damage, named by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
