// Stand-in for DataFixerUpper's interface (used by Minecraft 1.21.1): the value or the error of an encode/decode.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface DataResult<R> {
    Optional<R> result();

    Optional<Error<R>> error();

    default boolean isSuccess() { return result().isPresent(); }

    default boolean isError() { return !isSuccess(); }

    default R getOrThrow() {
        return result().orElseThrow(() -> new IllegalStateException(error().map(Error::message).orElse("no value")));
    }

    default <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return isSuccess() ? success(f.apply(result().get())) : error(() -> error().get().message());
    }

    static <R> DataResult<R> success(R value) {
        return new DataResult<>() {
            public Optional<R> result() { return Optional.of(value); }
            public Optional<Error<R>> error() { return Optional.empty(); }
            public String toString() { return "DataResult.Success[" + value + "]"; }
        };
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        Error<R> e = new Error<>(message);
        return new DataResult<>() {
            public Optional<R> result() { return Optional.empty(); }
            public Optional<Error<R>> error() { return Optional.of(e); }
            public String toString() { return "DataResult.Error[" + e.message() + "]"; }
        };
    }

    /**
     * Carries only the message, whereas DataFixerUpper's Error also holds a partial value and a
     * lifecycle, which its map carries over.
     */
    record Error<R>(Supplier<String> messageSupplier) {
        public String message() { return messageSupplier.get(); }
    }
}
