// Stand-in for the game's class (Minecraft 1.21.1): NBT as a format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

/** NBT is the one format of the stand-in, so converting means handing the same tag over. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        DynamicOps<U> plain = outOps instanceof RegistryOps<U> r ? r.delegate() : outOps;
        if (plain instanceof NbtOps) return (U) input;
        throw new UnsupportedOperationException("The stand-in converts NBT only to NBT, not to " + outOps);
    }

    @Override public String toString() { return "NBT"; }
}
