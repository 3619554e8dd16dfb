package com.zalviren.tir.ast.assign;

/** Role: a node that reads a field of an object. */
public interface FieldAssignExpression {
}
