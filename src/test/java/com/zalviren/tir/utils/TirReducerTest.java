/*
 * Checks that the test reducer drops only the statements that neither the oracle nor the callee
 * predicate needs. A seven-statement test is built around a small class with a factory, a setter
 * and a getter, and is reduced. The result must keep the statements in their original order and
 * leave the input test unchanged.
 */
package com.zalviren.tir.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExpressionContext;

import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class TirReducerTest {
    public static class Sample {
        private int size;

        public void setSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }

        public static Sample create() {
            return new Sample();
        }
    }

    @Test
    void removesWhatTheOracleDoesNotNeedAndKeepsTheRest() {
        ExpressionBuilder builder = new ExpressionBuilder(new ExpressionContext(getClass().getClassLoader()));
        String owner = Sample.class.getName();
        // For the nested class this gives ()Lcom/zalviren/tir/utils/TirReducerTest$Sample;.
        String sampleDescriptor = "()L" + owner.replace('.', '/') + ";";
        InvocationExpression made = builder.staticCall(owner, "create", sampleDescriptor);
        TirExpression spare = ExpressionBuilder.stringConstant("spare");
        TirExpression size = ExpressionBuilder.intConstant(5);
        TirExpression set = builder.instanceCall(Sample.class, "setSize", "(I)V", made, size);
        // A second create() call that no statement uses, kept only because the predicate matches
        // its callee.
        TirExpression other = builder.staticCall(owner, "create", sampleDescriptor);
        InvocationExpression act = builder.instanceCall(Sample.class, "getSize", "()I", made);
        TirExpression check = ExpressionBuilder.assertEquals(size, act, null, false);
        TestCase test = builder.build(List.of(made, spare, size, set, other, act, check), act, new TreeSet<>(),
                List.of(), act.getExecutable());

        // the oracle needs the setter (the check fails without it); the callee predicate keeps create()
        TestCase reduced = TirReducer.reduce(test, callee -> callee.name.equals("create"),
                candidate -> candidate.getStatements().stream().anyMatch(e -> e.getStep().equals(set.getStep())));

        // Only the string constant is removed. Steps are compared rather than expressions, so the
        // test reads which statements survive.
        assertEquals(List.of(made, size, set, other, act, check).stream().map(TirExpression::getStep)
                .collect(Collectors.toList()), reduced.getStatements().stream().map(TirExpression::getStep)
                .collect(Collectors.toList()));
        // Reducing returns a new test case, so the input still has all seven statements.
        assertEquals(7, test.getStatements().size());
    }
}
