package com.zalviren.fuzztest.main;

import com.zalviren.fuzztest.engine.FuzzContext;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.harness.HarnessBuilder;
import com.zalviren.fuzztest.reflective.TirRecorder;
import com.zalviren.mutation.Mutant;
import com.zalviren.tir.TestCase;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Generates the tests of one method of a project without Spring: builds a first test, fuzzes it,
 * adds assertions to each kept test, minimises it, and writes it with its coverage into the base
 * path.
 */
@CallsUserCodeProtected
public final class SimpleTestGenerator extends FuzzScenario {

    @DoesNotCallUserCode
    public SimpleTestGenerator(Mutant scenario, ErrorReport report, HarnessBuilder context) {
        super(scenario, context, null);
    }

    /** One call of the method, with receiver and arguments made by the generator harness. */
    @Override
    @CallsUserCodeUnprotected
    TestCase firstTest(FuzzContext fuzz) {
        // Recording runs no user code, but generating values may load and initialise classes.
        return record(new TirRecorder(new TreeSet<>(), new ArrayList<>(), context.getTirContext()));
    }
}
