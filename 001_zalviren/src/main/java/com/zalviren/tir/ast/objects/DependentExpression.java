package com.zalviren.tir.ast.objects;

import com.zalviren.tir.ast.core.TirExpression;

/** Role: a node whose value is read from another node, which must come first. */
public interface DependentExpression {
    TirExpression getOwner();
}
