// Stand-in for the game's class (Minecraft 1.21.1): a sound, named by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0f); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range); }

    public ResourceLocation getLocation() { return location; }

    /**
     * Here a fixed-range event also grows with volume above 1, while the game keeps its range
     * fixed.
     */
    public float getRange(float volume) { return volume > 1.0f ? 16.0f * volume : range; }

    @Override public String toString() { return location.toString(); }
}
