package com.zalviren.fuzztest.main;

import java.util.List;

/** A report of replay targets. */
@DoesNotCallUserCode
public final class Report {
    /**
     * A Report keeps no fields, so instances carry nothing beyond identity.
     */
    @DoesNotCallUserCode
    public Report(List<ReplayTarget> targets) {
    }
}
