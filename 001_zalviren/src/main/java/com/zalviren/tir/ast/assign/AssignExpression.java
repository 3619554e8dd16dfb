package com.zalviren.tir.ast.assign;

/** Role: a node that binds a test input to a value. */
public interface AssignExpression {
}
