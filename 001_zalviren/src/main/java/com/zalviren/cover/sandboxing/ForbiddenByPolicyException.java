package com.zalviren.cover.sandboxing;

/** Raised when user code does something the sandbox policy forbids. */
public class ForbiddenByPolicyException extends SecurityException {
    private final String problem;

    public ForbiddenByPolicyException(final String problem) {
        super(problem);
        this.problem = problem;
    }

    public String getProblem() {
        return problem;
    }
}
