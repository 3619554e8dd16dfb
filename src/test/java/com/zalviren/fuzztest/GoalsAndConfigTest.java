/*
 * Checks two things the plug-in job relies on. The first is how cover and ignore goals decide
 * whether a function is selected. The second is which defaults PhaserConfig fills in from a JSON
 * config node and its second argument, the timeout.
 */
package com.zalviren.fuzztest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Which functions the host's goals select, and what the plug-in's config holds. */
@SuppressWarnings("deprecation")
class GoalsAndConfigTest {

    private static final String FUNCTION = "java::a.B.m:(I)V";

    @Test
    void goalsSelectByPrefixAndIgnoringWins() {
        // An empty cover set selects the function, here with no ignore set given at all.
        assertTrue(GoalTypeSelector.isFunctionSelected(FUNCTION, Set.of(), null));
        // A goal is the function's full name, then a colon, then its line ranges, such as 3,5-7.
        assertTrue(GoalTypeSelector.isFunctionSelected(FUNCTION, Set.of(FUNCTION + ":3,5-7"), null));
        assertFalse(GoalTypeSelector.isFunctionSelected(FUNCTION, Set.of("java::a.B.n:(I)V:3"), null));
        // The same goal in both sets leaves the function unselected, so ignoring overrides
        // covering.
        assertFalse(GoalTypeSelector.isFunctionSelected(
            FUNCTION, Set.of(FUNCTION + ":3"), Set.of(FUNCTION + ":3")));
        // A goal not written in the java::class.method:descriptor form makes selection throw
        // instead of being skipped.
        assertThrows(RuntimeException.class,
            () -> GoalTypeSelector.isFunctionSelected(FUNCTION, Set.of("a.B.m(I)V"), null));
    }

    private static ObjectNode json(String text) throws Exception {
        return (ObjectNode) new ObjectMapper().readTree(text);
    }

    @Test
    void configDefaultsAndTheRequiredIndexPath() throws Exception {
        // A zero second argument leaves timeoutMillis at Long.MAX_VALUE, which makes it unbounded.
        PhaserConfig config = new PhaserConfig(json("{\"indexPath\": \"idx\"}"), 0L);
        assertEquals(new File("idx"), config.indexDir);
        assertEquals("", config.logLevel);
        assertTrue(config.forkJvm);
        assertEquals(0, config.fuzzCount);
        assertEquals(Long.MAX_VALUE, config.timeoutMillis);
        assertEquals(List.of(), config.mockPrefixes);
        // A nonzero second argument is taken as seconds: 30 becomes 30 * 1000 = 30000
        // milliseconds.
        assertEquals(30000, new PhaserConfig(json("{\"indexPath\": \"idx\"}"), 30L).timeoutMillis);

        // Leaving out indexPath fails with IllegalArgumentException, even when other keys such as
        // forkJvm are present.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new PhaserConfig(json("{\"forkJvm\": false}"), 5L));
        assertEquals("indexPath must be specified in config file", e.getMessage());
    }
}
