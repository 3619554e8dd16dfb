/*
 * Checks that Combiner.combine turns a list of trace strings into an int id below the given bound.
 * The id must be repeatable and must depend on the head and tail of the trace but not its middle.
 * Order must count only when the last flag is true. With 10 and 5 as the second and third
 * arguments, changing entry 20 of a 40-entry trace keeps the id, and changing entry 39 alters it.
 */
package com.zalviren.combiner.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class CombinerTest {

    /**
     * Entries differ only in their trailing index, so each entry is distinct and a change at one
     * position can be told apart.
     */
    private static List<String> trace(int length) {
        List<String> trace = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            trace.add("com/acme/Shop.total(I)J:" + i);
        }
        return trace;
    }

    @Test
    void aRecordedTraceGivesAStableBoundedIdReadFromItsHeadAndTail() {
        List<String> trace = trace(40);
        // The 100 is the exclusive upper bound that the range assertion below checks.
        int id = Combiner.combine(trace, 10, 5, 100, false);
        // The id is fixed by the trace's text alone, so a replay target keeps it across runs.
        assertEquals(id, Combiner.combine(new ArrayList<>(trace), 10, 5, 100, false));
        assertTrue(id >= 0 && id < 100);

        List<String> middleChanged = new ArrayList<>(trace);
        middleChanged.set(20, "elsewhere");
        assertEquals(id, Combiner.combine(middleChanged, 10, 5, 100, false));

        List<String> tailChanged = new ArrayList<>(trace);
        tailChanged.set(39, "elsewhere");
        assertNotEquals(id, Combiner.combine(tailChanged, 10, 5, 100, false));
    }

    @Test
    void orderCountsOnlyWhenAsked() {
        List<String> trace = Arrays.asList("a", "b", "c");
        List<String> reversed = new ArrayList<>(trace);
        Collections.reverse(reversed);
        assertEquals(Combiner.combine(trace, 10, 5, 1000, false), Combiner.combine(reversed, 10, 5, 1000, false));
        // With order counting, "a b c" and "c b a" must give different ids, while the call above
        // shows they match without it.
        assertNotEquals(Combiner.combine(trace, 10, 5, 1000, true), Combiner.combine(reversed, 10, 5, 1000, true));
    }
}
