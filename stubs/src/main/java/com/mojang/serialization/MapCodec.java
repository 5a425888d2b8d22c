// Stand-in for DataFixerUpper's class (used by Minecraft 1.21.1): a codec for the fields of a record.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Blocks only name their codec; nothing is serialized through it here, so it just hands back its value. */
public abstract class MapCodec<A> {
    public abstract A get();

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public A get() { return value.get(); }
        };
    }
}
