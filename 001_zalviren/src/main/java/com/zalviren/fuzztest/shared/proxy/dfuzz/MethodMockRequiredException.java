package com.zalviren.fuzztest.shared.proxy.dfuzz;

/**
 * Thrown by a generated mock when user code calls a method the mock has no stubbing for yet, so
 * the fuzzer can add one. Loaded by the user's class loader through the engine's loader.
 */
public class MethodMockRequiredException extends RuntimeException {
    private final int mockInstanceId;
    private final String methodSignature;

    public MethodMockRequiredException(int mockInstanceId, String methodSignature) {
        super("No mock for " + methodSignature + " on mock s" + mockInstanceId);
        this.mockInstanceId = mockInstanceId;
        this.methodSignature = methodSignature;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    /** The step reference of the mock instance's expression ({@code TirExpression.Step}). */
    public String getMockInstanceRawReference() {
        return "s" + mockInstanceId;
    }
}
