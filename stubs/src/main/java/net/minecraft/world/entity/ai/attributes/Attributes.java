// Stand-in for the game's class (Minecraft 1.21.1): the vanilla attributes the mod reads and modifies, as registry holders.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    /**
     * Registers these as minecraft:max_health and so on, while the game's 1.21.1 ids carry a
     * generic. or player. prefix. The default, minimum and maximum values match the game's.
     */
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", "attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", "attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", "attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> SCALE = register("scale", "attribute.name.generic.scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", "attribute.name.generic.jump_strength", 0.42, 0.0, 32.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", "attribute.name.player.block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", "attribute.name.player.entity_interaction_range", 3.0, 0.0, 64.0);

    private static Holder<Attribute> register(String name, String descriptionId, double def, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(name),
                new RangedAttribute(descriptionId, def, min, max));
    }
}
