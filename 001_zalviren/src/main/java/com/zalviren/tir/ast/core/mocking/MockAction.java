package com.zalviren.tir.ast.core.mocking;

/** What a mocked call does when it matches. */
public abstract class MockAction {
}
