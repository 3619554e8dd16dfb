package com.zalviren.tir;

import com.zalviren.tir.ast.core.InvocationExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ExpressionContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A test: statements in evaluation order (every operand an earlier statement), one of them the
 * act call (the target), followed by the checks; the test class's inputs and annotations; the
 * executable under test; and the context names are resolved in. Compared by identity; see
 * {@link #getContent()} for the content.
 */
public final class TestCase {
    private final List<TirExpression> statements;
    private final InvocationExpression target;
    private final SortedSet<TirInput> inputs;
    private final List<TirConfig> configs;
    private final ExecutableInstance executable;
    private final ExpressionContext context;
    private final ExpressionBuilder builder;

    TestCase(final List<? extends TirExpression> statements, final InvocationExpression target,
             final SortedSet<TirInput> inputs, final List<TirConfig> configs,
             final ExecutableInstance executable, final ExpressionContext context) {
        this.statements = new ArrayList<>(statements);
        this.target = target;
        this.inputs = new TreeSet<>(inputs);
        this.configs = new ArrayList<>(configs);
        this.executable = executable;
        this.context = context;
        this.builder = new ExpressionBuilder(context);
    }

    /** The live statement list: changes to it change the test. */
    public List<TirExpression> getStatements() {
        return statements;
    }

    /** The act call. */
    public InvocationExpression getTarget() {
        return target;
    }

    /** The position of the act call, -1 when it is not among the statements. */
    public int getActIndex() {
        for (int i = 0; i < statements.size(); i++) {
            if (statements.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndex() {
        return statements.size() - 1;
    }

    /** The statements before the act call. */
    public List<TirExpression> getVariables() {
        return new ArrayList<>(statements.subList(0, Math.max(getActIndex(), 0)));
    }

    /** The assertions. */
    public List<TirExpression> getObservers() {
        return statements.stream().filter(e -> e.getKind().isAssert()).collect(Collectors.toList());
    }

    public ExecutableInstance getExecutable() {
        return executable;
    }

    public ExpressionContext getContext() {
        return context;
    }

    public ExpressionBuilder getBuilder() {
        return builder;
    }

    /** The test class's fields (live). */
    public SortedSet<TirInput> getInputs() {
        return inputs;
    }

    /** The test class's annotations (live). */
    public List<TirConfig> getConfigs() {
        return configs;
    }

    /** A deep copy: new nodes (keeping their steps) wired to each other, the same inputs and types. */
    public TestCase copy() {
        final Map<TirExpression, TirExpression> copies = new IdentityHashMap<>();
        final List<TirExpression> copied = new ArrayList<>();
        for (final TirExpression e : statements) {
            final TirExpression copy = e.copy(copies);
            copies.put(e, copy);
            copied.add(copy);
        }
        final InvocationExpression copiedTarget = target == null ? null
                : (InvocationExpression) copies.getOrDefault(target, target);
        return new TestCase(copied, copiedTarget, inputs, configs, executable, context);
    }

    /** The same statements with another act call. */
    public TestCase withTarget(final InvocationExpression newTarget) {
        return new TestCase(statements, newTarget, inputs, configs, executable, context);
    }

    /**
     * Checks the test can run: the act call is a statement and every operand is an earlier one.
     *
     * @throws TirException when it is not so
     */
    public void prepare() {
        if (getActIndex() < 0) {
            throw new TirException("The act call is not a statement of the test");
        }
        final Map<TirExpression, Boolean> seen = new IdentityHashMap<>();
        for (final TirExpression e : statements) {
            for (final TirExpression operand : e.getOperands()) {
                if (!seen.containsKey(operand)) {
                    throw new TirException("Statement " + e.getStep() + " uses " + operand.getStep()
                            + ", which does not come before it");
                }
            }
            seen.put(e, Boolean.TRUE);
        }
    }

    /** The content of the test, equal for tests that do the same (operands as positions). */
    public Object getContent() {
        final List<Object> content = new ArrayList<>();
        content.add(new ExpressionArgument(statements, target).structure());
        content.add(inputs.stream().map(TirInput::toString).collect(Collectors.toList()));
        content.add(executable);
        return content;
    }

    /** The tests this one stands for: itself. */
    public List<TestCase> getTests() {
        return List.of(this);
    }
}
