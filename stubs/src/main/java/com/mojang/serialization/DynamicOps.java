// Stand-in for DataFixerUpper's interface (used by Minecraft 1.21.1): a data format that values are encoded into.
package com.mojang.serialization;

/**
 * The stand-in knows one format (NBT, see NbtOps), so an ops only has to say what its empty value is
 * and hand its values over to another ops of the same format.
 */
public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
