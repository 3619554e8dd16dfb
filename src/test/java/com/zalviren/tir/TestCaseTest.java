/*
 * Checks which node ExpressionBuilder chooses for each call, and checks TestCase.copy. A
 * constructor call becomes a ReferenceExpression, a static call a StaticCall, and an instance call
 * a MethodCallExpression with its receiver. A copy rebuilds every statement as a new node with the
 * same step and points references at the copies, leaving the original's list untouched.
 */
package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.tir.ast.MethodCallExpression;
import com.zalviren.tir.ast.ReferenceExpression;
import com.zalviren.tir.ast.StaticCall;
import com.zalviren.tir.ast.StringConstant;
import com.zalviren.tir.ast.assertions.AssertEquals;
import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExpressionContext;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class TestCaseTest {
    public static class Base {
        public String greet(String name) {
            return "hi " + name;
        }
    }

    public static class Sample extends Base {
        public Sample(int size) {
        }

        public static Sample create() {
            return new Sample(0);
        }
    }

    /**
     * Resolves classes with the test's own loader, so the nested Sample and Base can be found.
     */
    private final ExpressionBuilder builder = new ExpressionBuilder(new ExpressionContext(getClass().getClassLoader()));
    private final String owner = Sample.class.getName();

    @Test
    void callsDispatchOnTheExecutable() {
        StringConstant size = ExpressionBuilder.intConstant(3);
        InvocationExpression made = builder.newInstance(owner, null, "(I)V", null, size);
        InvocationExpression created = builder.methodCall(owner, null, "create", "()L" + owner.replace('.', '/') + ";",
                null, new TirExpression[0]);
        InvocationExpression greeting = builder.methodCall(owner, null, "greet", "(Ljava/lang/String;)Ljava/lang/String;",
                null, made, ExpressionBuilder.stringConstant("x"));
        // Sample has no act method, yet the builder still returns a StaticCall typed Object whose
        // signature is just the owner, name and descriptor joined.
        InvocationExpression probe = builder.methodCall(owner, null, "act", "(Ljava/lang/Object;)Ljava/lang/Object;",
                null, new TirExpression[] {size});

        assertInstanceOf(ReferenceExpression.class, made);
        assertEquals(ResolvedType.of(Sample.class), made.getType());
        assertInstanceOf(StaticCall.class, created);
        assertInstanceOf(MethodCallExpression.class, greeting);
        assertSame(made, greeting.getReceiver());
        // greet is declared only by Base, so resolving it on Sample lands on Base's method.
        assertEquals(Base.class, greeting.getExecutable().getMethod().getDeclaringClass());
        assertEquals(ResolvedType.STRING, greeting.getType());
        assertInstanceOf(StaticCall.class, probe);
        assertEquals(ResolvedType.OBJECT, probe.getType());
        assertEquals(owner + ".act(Ljava/lang/Object;)Ljava/lang/Object;", probe.getExecutable().getSignature());
    }

    @Test
    void aCopyKeepsTheStepsOnNewNodes() {
        StringConstant size = ExpressionBuilder.intConstant(3);
        InvocationExpression made = builder.newInstance(owner, null, "(I)V", null, size);
        StringConstant name = ExpressionBuilder.stringConstant("x");
        InvocationExpression act = builder.instanceCall(ResolvedType.of(Sample.class), "greet",
                "(Ljava/lang/String;)Ljava/lang/String;", made, name);
        StringConstant expected = ExpressionBuilder.stringConstant("hi x");
        TirExpression check = ExpressionBuilder.assertEquals(expected, act, null, false);
        List<TirExpression> statements = List.of(size, made, name, act, expected, check);
        // The act call is the target and its executable is passed as the method under test; the
        // set and the list start empty.
        TestCase test = builder.build(statements, act, new TreeSet<>(), new ArrayList<>(), act.getExecutable());

        TestCase copy = test.copy();
        copy.prepare();
        for (int i = 0; i < statements.size(); i++) {
            // Each position keeps the same step, but no node is shared with the original.
            assertEquals(statements.get(i).getStep(), copy.getStatements().get(i).getStep());
            assertNotSame(statements.get(i), copy.getStatements().get(i));
        }
        // Index 3 is the act call and index 1 the constructed Sample, so the target and the
        // receiver point at the copied nodes, not the originals.
        assertSame(copy.getStatements().get(3), copy.getTarget());
        assertSame(copy.getStatements().get(1), copy.getTarget().getReceiver());
        assertTrue(copy.getContent().equals(test.getContent()));

        // The copied assertion's expected value is the copied string constant at index 4.
        assertSame(copy.getStatements().get(4), ((AssertEquals) copy.getStatements().get(5)).getExpected());

        // Removing a statement from the copy leaves the original with its six statements and its
        // single observer.
        copy.getStatements().remove(5);
        assertEquals(6, test.getStatements().size());
        assertEquals(1, test.getObservers().size());
    }
}
