package com.zalviren.index.buffer;

/** A block of bytes held in memory while it waits to be written. */
public class Chunk {
    private final byte[] data;

    public Chunk(final byte[] data) {
        this.data = data;
    }

    public int getSize() {
        return data.length;
    }
}
