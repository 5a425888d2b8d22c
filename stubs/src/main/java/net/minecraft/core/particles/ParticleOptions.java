// Stand-in for the game's interface (Minecraft 1.21.1): a particle to spawn, with its options.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
