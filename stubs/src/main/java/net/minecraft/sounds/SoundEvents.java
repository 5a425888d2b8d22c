// Stand-in for the game's class (Minecraft 1.21.1): the vanilla sounds the mod plays, registered as minecraft:<name>.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /**
     * These ids are the field names in lower case, while the game's ids differ, such as
     * block.glass.break for GLASS_BREAK.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent HORSE_GALLOP = register("horse_gallop");
    public static final SoundEvent PHANTOM_FLAP = register("phantom_flap");
    public static final SoundEvent VILLAGER_NO = register("villager_no");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("note_block_pling");

    private static SoundEvent register(String name) { return registerForHolder(name).value(); }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
