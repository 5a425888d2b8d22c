// Stand-in for the game's class (Minecraft 1.21.1): the vanilla effects the mod gives, as registry holders.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("movement_speed", MobEffectCategory.BENEFICIAL, 0x33EBFF);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("movement_slowdown", MobEffectCategory.HARMFUL, 0x8BAFE0);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("dig_slowdown", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("damage_resistance", MobEffectCategory.BENEFICIAL, 0x9146F0);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", MobEffectCategory.BENEFICIAL, 0xC2FF66);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final Holder<MobEffect> GLOWING = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);
    public static final Holder<MobEffect> DIG_SPEED = register("dig_speed", MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("damage_boost", MobEffectCategory.BENEFICIAL, 0xFFC700);
    public static final Holder<MobEffect> CONFUSION = register("confusion", MobEffectCategory.HARMFUL, 0x551D4A);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", MobEffectCategory.BENEFICIAL, 0xF6F6F6);
    public static final Holder<MobEffect> WITHER = register("wither", MobEffectCategory.HARMFUL, 0x736156);
    public static final Holder<MobEffect> ABSORPTION = register("absorption", MobEffectCategory.BENEFICIAL, 0x2552A5);
    public static final Holder<MobEffect> LEVITATION = register("levitation", MobEffectCategory.HARMFUL, 0xCEFFFF);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", MobEffectCategory.BENEFICIAL, 0xF3CFB9);

    /**
     * Effects are registered as minecraft: plus the field-style name, such as movement_speed,
     * damage_resistance or dig_slowdown. The game registers these effects under other ids, such as
     * minecraft:speed, minecraft:resistance, minecraft:mining_fatigue, minecraft:strength and
     * minecraft:nausea, so lookups by id and registered names differ from the game's.
     */
    private static Holder<MobEffect> register(String name, MobEffectCategory category, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name),
                new MobEffect(category, color));
    }
}
