package com.zalviren.tir.ast.core;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.types.ExecutableInstance;
import com.zalviren.tir.types.ResolvedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * One statement of a test: a node whose operands are earlier statements. Nodes are compared by
 * identity; {@link #getKey()} gives their structure for deduplication.
 */
public abstract class TirExpression implements Cloneable {
    private static final AtomicLong STEPS = new AtomicLong();

    /** The stable id of a statement; a copied test keeps the steps of its statements. */
    public static final class Step {
        private final String reference;

        private Step(final String reference) {
            this.reference = reference;
        }

        public static Step fromReference(final String raw) {
            return new Step(raw);
        }

        public String getRawReference() {
            return reference;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Step && reference.equals(((Step) o).reference);
        }

        @Override
        public int hashCode() {
            return reference.hashCode();
        }

        @Override
        public String toString() {
            return reference;
        }
    }

    private final ResolvedType type;
    private List<TirExpression> operands;
    private List<TirExpression> dependencies = new ArrayList<>();
    private Step step = new Step("s" + STEPS.incrementAndGet());
    private boolean fixed;
    private boolean inlined;
    private boolean visible;

    /** Operands may hold null for an absent one (a static call's receiver). */
    protected TirExpression(final ResolvedType type, final List<? extends TirExpression> operands) {
        this.type = type;
        this.operands = new ArrayList<>(operands);
    }

    protected TirExpression(final ResolvedType type, final TirExpression... operands) {
        this(type, Arrays.asList(operands));
    }

    public abstract <R> R accept(TirVisitor<R> visitor);

    public abstract ExpressionKind getKind();

    /** The type of the value; {@link ResolvedType#VOID} for a statement without one. */
    public ResolvedType getType() {
        return type;
    }

    public Step getStep() {
        return step;
    }

    /** The called executable; null for nodes that call nothing. */
    public ExecutableInstance getExecutable() {
        return null;
    }

    public boolean isStatic() {
        return false;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** A fixed statement is not mutated by the search. */
    public void setFixed(final boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isInlined() {
        return inlined;
    }

    public void setInlined(final boolean inlined) {
        this.inlined = inlined;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /** An ordering edge: {@code e} must stay before this statement. */
    public void addDependency(final TirExpression e) {
        dependencies.add(e);
    }

    public List<TirExpression> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    /** The present operands, in evaluation order. */
    public List<TirExpression> getOperands() {
        return operands.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The operand in slot {@code i} (null when absent). */
    protected final TirExpression operand(final int i) {
        return operands.get(i);
    }

    protected final void setOperand(final int i, final TirExpression e) {
        operands.set(i, e);
    }

    /** Operands from slot {@code from} on. */
    protected final List<TirExpression> operandsFrom(final int from) {
        return Collections.unmodifiableList(operands.subList(from, operands.size()));
    }

    /** What, beside kind, type and operands, tells two nodes apart. */
    protected Object keyData() {
        return null;
    }

    /** The structure of the node: equal keys mean the same value from the same operands. */
    public Object getKey() {
        return Arrays.asList(getKind(), type, keyData(), operands);
    }

    /**
     * A copy with the same step and flags whose operands and dependencies are mapped through
     * {@code copies} (an operand without a copy is kept).
     */
    public TirExpression copy(final Map<TirExpression, TirExpression> copies) {
        final TirExpression copy;
        try {
            copy = (TirExpression) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.operands = new ArrayList<>();
        for (final TirExpression e : operands) {
            copy.operands.add(e == null ? null : copies.getOrDefault(e, e));
        }
        copy.dependencies = new ArrayList<>();
        for (final TirExpression e : dependencies) {
            copy.dependencies.add(copies.getOrDefault(e, e));
        }
        return copy;
    }

    /** Like {@link #copy}, but the copy is a new statement with a step of its own. */
    public final TirExpression fresh(final Map<TirExpression, TirExpression> copies) {
        final TirExpression copy = copy(copies);
        copy.step = new Step("s" + STEPS.incrementAndGet());
        return copy;
    }

    /** Replaces every use of {@code old} among the operands and dependencies by {@code replacement}. */
    public void replaceOperand(final TirExpression old, final TirExpression replacement) {
        operands.replaceAll(e -> e == old ? replacement : e);
        dependencies.replaceAll(e -> e == old ? replacement : e);
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return step + ": " + getKind() + " " + type + (keyData() == null ? "" : " " + keyData())
                + getOperands().stream().map(e -> e.getStep().toString()).collect(Collectors.joining(", ", "(", ")"));
    }
}
