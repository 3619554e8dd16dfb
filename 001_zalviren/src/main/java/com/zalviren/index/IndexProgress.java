package com.zalviren.index;

import com.zalviren.index.progress.ProgressReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fans progress reports out to the registered reporters. */
public class IndexProgress {
    /**
     * A copy-on-write list, so a reporter can be added while a report is being fanned out; that
     * report goes only to the reporters registered before it began.
     */
    private final List<ProgressReporter> reporters = new CopyOnWriteArrayList<>();

    public void addReporter(final ProgressReporter reporter) {
        reporters.add(reporter);
    }

    public void report(final int position, final int total, final String message) {
        // Calls reporters in the order they were added; an exception from one stops the rest.
        for (final ProgressReporter reporter : reporters) {
            reporter.report(position, total, message);
        }
    }
}
