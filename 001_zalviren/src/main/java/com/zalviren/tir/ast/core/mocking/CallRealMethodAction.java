package com.zalviren.tir.ast.core.mocking;

/** Calls the real method. */
public class CallRealMethodAction extends MockAction {
}
