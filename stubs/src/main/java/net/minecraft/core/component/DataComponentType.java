// Stand-in for the game's interface (Minecraft 1.21.1): a kind of item component (custom data, damage, name...).
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;

/** The stand-in's components are saved to NBT only, so a type carries its NBT writer and reader. */
public interface DataComponentType<T> {
    Tag encode(T value);

    T decode(Tag tag);

    static <T> DataComponentType<T> of(Function<T, Tag> encoder, Function<Tag, T> decoder) {
        return new DataComponentType<>() {
            public Tag encode(T value) { return encoder.apply(value); }
            public T decode(Tag tag) { return decoder.apply(tag); }
            public String toString() { return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
        };
    }
}
