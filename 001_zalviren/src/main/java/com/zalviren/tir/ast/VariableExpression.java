package com.zalviren.tir.ast;

import com.zalviren.tir.TirInput;
import com.zalviren.tir.ast.assign.AssignExpression;
import com.zalviren.tir.ast.core.TirExpression;
import com.zalviren.tir.ast.fields.FieldAccess;

/**
 * A test input (a field of the test class) bound to a placeholder value: the backend reads the
 * input when the owner is that placeholder. It has no declaring type.
 */
public class VariableExpression extends FieldAccess implements AssignExpression {
    private final TirInput variable;

    public VariableExpression(final TirInput variable, final TirExpression placeholder) {
        super(null, placeholder, variable.getName(), variable.getType());
        this.variable = variable;
    }

    public TirInput getVariable() {
        return variable;
    }
}
