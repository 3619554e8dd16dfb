package com.zalviren.cover.util;

import java.util.Optional;
import java.util.function.Function;

/** Casts as Optionals: empty when the value is not an instance of the type. */
public final class Casts {
    private Casts() {
    }

    public static <T> Optional<T> tryCast(final Object value, final Class<T> type) {
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }

    /** For {@code Optional.flatMap}. */
    public static <T> Function<Object, Optional<T>> tryCastTo(final Class<T> type) {
        return value -> tryCast(value, type);
    }
}
