package com.zalviren.tir.ast.core.mocking;

/** Does nothing (for a void method). */
public class DoNothingAction extends MockAction {
}
