package com.zalviren.index.progress;

/** Receives progress reports while the class index is built. */
public interface ProgressReporter {
    void report(int position, int total, String message);
}
