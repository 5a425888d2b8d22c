// Stand-in for the game's class (Minecraft 1.21.1): where a ray cast or click landed.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }
}
