package com.zalviren.tir.ast.effects;

/** Role: a statement that writes state (a field or an array element); a root for the pruner. */
public interface EffectExpression {
}
