/*
 * The tag each node returns from getKind. It is the first element of every node's key, so nodes of
 * different kinds never share a key.
 */
package com.zalviren.tir.ast.core;

/** One kind per node class. */
public enum ExpressionKind {
    cast, staticCall, constant, methodCall, construction, reflectiveConstruction, nullValue,
    agentStaticCommand, strictInstanceCommand, agentInstanceCommand,
    staticFieldGet, fieldSet, staticFieldSet, fieldGet,
    arrayLength, newArray, arrayGet, arraySet, newEmptyArray,
    unabstractedNull, unabstractedInstance, mock, mockSetup, createMockAddress, injectedField,
    invokeAssertion, assertEquals, assertSame, assertInstanceOf, assertArrayEquals, assertException;

    /** The five assertion kinds (an observer call is not one). */
    public boolean isAssert() {
        // Excludes invokeAssertion; for example, an InvokeAssertion gives false here while an
        // ExceptionAssertion gives true.
        return this == assertEquals || this == assertSame || this == assertInstanceOf
                || this == assertArrayEquals || this == assertException;
    }
}
