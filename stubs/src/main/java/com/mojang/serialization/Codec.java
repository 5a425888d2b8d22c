// Stand-in for DataFixerUpper's interface (used by Minecraft 1.21.1): turns a value into a format and back.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
