// Stand-in for the game's class (Minecraft 1.21.1): a particle without options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType() {}

    @Override public SimpleParticleType getType() { return this; }
}
