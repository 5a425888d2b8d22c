// Stand-in for the game's record (Minecraft 1.21.1): a change to an attribute, named by its id.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    public boolean is(ResourceLocation other) { return id.equals(other); }

    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** base (after ADD_VALUE) times amount, added on top. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the total by 1 + amount. */
        ADD_MULTIPLIED_TOTAL
    }
}
