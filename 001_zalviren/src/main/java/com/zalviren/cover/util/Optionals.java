package com.zalviren.cover.util;

import java.util.Optional;
import java.util.stream.Stream;

public final class Optionals {
    private Optionals() {
    }

    /** A stream of the value, or an empty stream; for {@code Stream.flatMap}. */
    public static <T> Stream<T> stream(final Optional<T> optional) {
        return optional.map(Stream::of).orElseGet(Stream::empty);
    }
}
