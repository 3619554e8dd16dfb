package com.zalviren.tir.ast.core;

/** A comparison of an expected value with an actual one. */
public interface BinaryExpression {
    TirExpression getExpected();

    TirExpression getActual();
}
