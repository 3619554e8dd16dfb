/*
 * Tests two parts of Equality on a one-call test built by greeting. findStep must locate the node
 * for a step in a copy, even after the copy's statements shift. equal and hash must treat
 * separately built tests with the same constants and calls as the same, though they share no node
 * objects.
 */
package com.zalviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExpressionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class EqualityTest {
    private final ExpressionBuilder builder = new ExpressionBuilder(new ExpressionContext(getClass().getClassLoader()));

    /**
     * Two statements, a string constant and a static String.valueOf call on it, with the call also
     * as the act target; inputs and configs are empty.
     */
    private TestCase greeting(String name) {
        TirExpression text = ExpressionBuilder.stringConstant(name);
        InvocationExpression act = builder.staticCall(String.class, "valueOf",
                "(Ljava/lang/Object;)Ljava/lang/String;", text);
        return builder.build(List.of(text, act), act, new TreeSet<>(), new ArrayList<>(), act.getExecutable());
    }

    @Test
    void aStepFindsItsStatementInACopyAtItsCurrentPosition() {
        TestCase test = greeting("x");
        TirExpression act = test.getTarget();
        TestCase copy = test.copy();
        // Prepending a constant moves the act call from index 1 to index 2, so found.second being
        // 2 shows the index is the statement's current position in the copy.
        copy.getStatements().add(0, ExpressionBuilder.intConstant(1));

        Pair<TirExpression, Integer> found = Equality.findStep(copy, act.getStep()).get();

        assertNotSame(act, found.first);
        assertSame(copy.getTarget(), found.first);
        assertEquals(2, found.second);
        // A freshly built constant's step belongs to none of test's statements, so the lookup is
        // empty.
        assertFalse(Equality.findStep(test, ExpressionBuilder.intConstant(1).getStep()).isPresent());
    }

    @Test
    void testsThatDoTheSameAreEqualWhateverTheirNodes() {
        // Each greeting call builds new nodes, so a true result here cannot come from object
        // identity.
        Object content = greeting("x").getContent();

        assertTrue(Equality.equal(content, greeting("x").getContent()));
        assertEquals(Equality.hash(content), Equality.hash(greeting("x").getContent()));
        assertFalse(Equality.equal(content, greeting("y").getContent()));
    }
}
