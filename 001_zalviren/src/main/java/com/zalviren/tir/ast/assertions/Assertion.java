package com.zalviren.tir.ast.assertions;

import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.core.TirStatement;
import com.zalviren.tir.ast.observers.ValueObserver;
import java.util.List;

/** A check of a value; a negated assertion passes when the check fails. */
public abstract class Assertion extends TirStatement implements ValueObserver {
    private final String message;
    private final boolean negated;
    private String comment;

    protected Assertion(final String message, final boolean negated, final List<TirExpression> operands) {
        super(operands);
        this.message = message;
        this.negated = negated;
    }

    public String getMessage() {
        return message;
    }

    public boolean isNegated() {
        return negated;
    }

    public String getComment() {
        return comment;
    }

    /** Why the assertion was dropped or kept; not part of the check. */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    @Override
    protected Object keyData() {
        return List.of(String.valueOf(message), negated);
    }
}
