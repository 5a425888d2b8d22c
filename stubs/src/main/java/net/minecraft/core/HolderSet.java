// Stand-in for the game's interface (Minecraft 1.21.1): a fixed set of registry holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> holders();

    default int size() { return holders().size(); }

    default boolean contains(Holder<T> h) { return holders().contains(h); }

    @Override default Iterator<Holder<T>> iterator() { return holders().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return () -> copy;
    }
}
