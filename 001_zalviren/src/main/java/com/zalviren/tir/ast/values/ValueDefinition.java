package com.zalviren.tir.ast.values;

/** Role: a node that makes a new value from nothing but its operands (a literal, an array, a mock). */
public interface ValueDefinition {
}
