/*
 * Tests TIR test cases built in memory. TirExecutor runs them reflectively under a statement limit
 * and a timeout, ReflectiveTIRBackend records a run back into a TIR, and TirMinimizer drops
 * statements that no observer needs. Each test assembles its statements with one
 * ExpressionBuilder, marks the repeat call as the act call, and checks the value or exception the
 * run yields.
 */
package com.zalviren.fuzztest.assertions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.fuzztest.reflective.ReflectiveBackend;
import com.zalviren.fuzztest.reflective.ReflectiveTIRBackend;
import com.zalviren.index.ClassIndex;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TirExecutorTest {
    /**
     * The target class: repeat returns text repeated size times and throws for a negative size.
     * That lets one builder make both a passing test and a throwing one.
     */
    public static class Sample {
        private final int size;

        public Sample(int size) {
            this.size = size;
        }

        public String repeat(String text) {
            if (size < 0) {
                throw new IllegalStateException("negative size");
            }
            return text.repeat(size);
        }
    }

    /**
     * The context resolves names through this test's class loader, which is how Sample, a nested
     * class of this test, is found by name.
     */
    private final ExpressionBuilder builder =
        new ExpressionBuilder(new ExpressionContext(getClass().getClassLoader()));

    /**
     * Statements are ordered count, made, text, act, so each value comes before its use. act is
     * both the last statement and the act expression, and its executable becomes the test's.
     */
    private TestCase repeatTest(int size) {
        StringConstant count = ExpressionBuilder.intConstant(size);
        InvocationExpression made =
            builder.newInstance(Sample.class.getName(), null, "(I)V", null, count);
        StringConstant text = ExpressionBuilder.stringConstant("ab");
        InvocationExpression act = builder.instanceCall(ResolvedType.of(Sample.class), "repeat",
            "(Ljava/lang/String;)Ljava/lang/String;", made, text);
        List<TirExpression> statements = List.of(count, made, text, act);
        return builder.build(statements, act, new TreeSet<>(), new ArrayList<>(), act.getExecutable());
    }

    private static Object run(TestCase test) {
        // A limit of -1 lets every statement run, including the act call.
        TirExecutor.ExecutionResult<Object> result = TirExecutor.executeWithTimeout(test, -1,
            new ReflectiveBackend(true, false, test.getExecutable()), false, false, false, 5000);
        assertTrue(result.isSuccess());
        return result.returnValue;
    }

    @Test
    void executesTheActCallAndRecordsATirThatComputesTheSameValue() {
        TestCase test = repeatTest(3);
        // Sample(3).repeat("ab") gives "ab" three times, which is "ababab".
        assertEquals("ababab", run(test));

        // Runs the same test again with a recording backend. toTir turns the recording into a new
        // test, which must compute the same value when run.
        ReflectiveTIRBackend recorder = new ReflectiveTIRBackend(test.getContext(), test.getInputs(),
            test.getConfigs(), test.getExecutable(), false, null);
        TirExecutor.ExecutionResult<ReflectiveTIRBackend.ReflectiveResult> recorded =
            TirExecutor.executeWithTimeout(test, -1, recorder, false, false, false, 5000);
        assertTrue(recorded.isCleanSuccess());
        assertTrue(recorder.isComplete());
        assertEquals("ababab", run(recorder.toTir(test.getExecutable())));
    }

    @Test
    void anActCallThatThrowsIsReportedAsThrown() {
        // With size -1 the constructor succeeds but repeat throws IllegalStateException. The run
        // therefore counts as finished with an exception, not as a clean success.
        TestCase test = repeatTest(-1);
        TirExecutor.ExecutionResult<Object> result = TirExecutor.executeWithTimeout(test, -1,
            new ReflectiveBackend(true, false, test.getExecutable()), false, false, false, 5000);
        assertTrue(result.isFinished());
        assertTrue(result.hasException());
        assertFalse(result.isCleanSuccess());
        assertInstanceOf(IllegalStateException.class, result.exception);

        // A limit of three runs the three statements before the act call, and not the act call.
        assertFalse(TirExecutor.executeWithTimeout(test, 3,
            new ReflectiveBackend(true, false, test.getExecutable()), false, false, false, 5000)
            .hasException());
    }

    @Test
    void theMinimiserDropsAStatementTheAssertionsDoNotNeed(@TempDir Path index) throws Exception {
        StringConstant count = ExpressionBuilder.intConstant(3);
        InvocationExpression made =
            builder.newInstance(Sample.class.getName(), null, "(I)V", null, count);
        // A second Sample built from the same count. Neither the act call nor the assertion uses
        // it, so the minimiser may drop it.
        InvocationExpression unused = builder.newInstance(Sample.class, "(I)V", count);
        StringConstant text = ExpressionBuilder.stringConstant("ab");
        InvocationExpression act = builder.instanceCall(ResolvedType.of(Sample.class), "repeat",
            "(Ljava/lang/String;)Ljava/lang/String;", made, text);
        StringConstant expected = ExpressionBuilder.stringConstant("ababab");
        AssertEquals check = ExpressionBuilder.assertEquals(expected, act, "repeats", false);
        TestCase test = builder.build(List.of(count, made, unused, text, act, expected, check), act,
            new TreeSet<>(), new ArrayList<>(), act.getExecutable());
        // An index holding an empty JSON array is enough for the minimiser's ClassIndex.
        Files.writeString(index.resolve("index.json"), "[]");

        TestCase minimized = new TirMinimizer(null, new ClassIndex(index.toFile())).minimize(test);

        // Seven statements become six, the one assertion survives, and the shorter test still
        // yields "ababab".
        assertEquals(test.getStatements().size() - 1, minimized.getStatements().size());
        assertEquals(1, minimized.getObservers().size());
        assertEquals("ababab", run(minimized));
    }
}
