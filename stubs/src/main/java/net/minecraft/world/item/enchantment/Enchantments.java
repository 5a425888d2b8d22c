// Stand-in for the game's class (Minecraft 1.21.1): keys of the vanilla enchantments the mod uses, and their registration.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Fills the enchantment registry of RegistryAccess.BUILTIN (the game loads these from its data pack). */
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, LOOTING, 3);
        register(registry, EFFICIENCY, 5);
        register(registry, FORTUNE, 3);
        register(registry, UNBREAKING, 3);
        register(registry, MENDING, 1);
        register(registry, POWER, 5);
        register(registry, INFINITY, 1);
    }

    /**
     * Here each entry keeps only a translated name and a maximum level, unlike the game's
     * definitions, which also hold supported items, weight, costs, slots and effects.
     */
    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        ResourceLocation id = key.location();
        Registry.register(registry, id, new Enchantment(Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath()), maxLevel));
    }
}
